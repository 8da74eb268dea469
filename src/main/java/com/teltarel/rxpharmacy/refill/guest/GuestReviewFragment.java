/*
 * Fills the read-only review step of the guest refill flow from the loaded order. It shows the
 * patient name, birth date, delivery method, selected medications, comment, email and address.
 * onCreateView binds the views and sets up the medication list, and onModelLoaded fills them each
 * time the pharmacy details arrive. The comment, email and address rows are hidden when they have
 * nothing to show. The address row appears only for a delivery type that DeliveryType reports as
 * shippable.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;

import java.util.ArrayList;

public class GuestReviewFragment extends GuestRefillFragment {

    private TextView nameView;
    private TextView dateOfBirthView;
    private RecyclerView medicationList;
    private TextView deliveryMethodView;
    private View addressContainer;
    private TextView addressView;
    private TextView commentsView;
    private View commentContainer;
    private TextView emailView;
    private View emailContainer;

    /**
     * Created in onCreateView and given a new medication list on each onModelLoaded call, so it
     * must exist before any model arrives.
     */
    private SelectedMedicationAdapter medicationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_review, container, false);
        nameView = (TextView) view.findViewById(R.id.name);
        dateOfBirthView = (TextView) view.findViewById(R.id.date_of_birth);
        medicationList = (RecyclerView) view.findViewById(R.id.selected_medication_list);
        deliveryMethodView = (TextView) view.findViewById(R.id.delivery_method);
        addressContainer = view.findViewById(R.id.address_container);
        commentContainer = view.findViewById(R.id.comment_container);
        emailContainer = view.findViewById(R.id.email_container);
        addressView = (TextView) view.findViewById(R.id.address);
        commentsView = (TextView) view.findViewById(R.id.comments);
        emailView = (TextView) view.findViewById(R.id.email);

        medicationAdapter = new SelectedMedicationAdapter();
        medicationList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        medicationList.setAdapter(medicationAdapter);
        // Turns off nested scrolling, so the list does not take part in a parent's nested scroll.
        medicationList.setNestedScrollingEnabled(false);
        return view;
    }

    @Override
    protected void onModelLoaded(PharmacyDetails pharmacyDetails) {
        GuestRefillOrder order = pharmacyDetails.getOrder();
        // With no order there is nothing to show, and the views keep whatever text they
        // already had.
        if (order == null) return;

        Profile profile = order.getProfile();
        // Stays false when the order has no profile, which hides the address row even if the order
        // carries an address. In that case the name, birth date and delivery views keep their
        // earlier text.
        boolean showAddress = false;
        if(profile != null) {
            Integer type = order.getDeliveryType();
            String typeName = DeliveryType.toDisplayName(type);
            // The same delivery type sets both the label and the address row's visibility, so the
            // two always agree.
            showAddress = DeliveryType.isShippable(type);
            nameView.setText(profile.getFullName());
            dateOfBirthView.setText(profile.getDateOfBirth());
            deliveryMethodView.setText(typeName);
        }

        ArrayList<Medication> medications = order.getItems();
        medicationAdapter.setMedications(medications);

        String comment = order.getComment();
        commentsView.setText(comment);
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank comment hides the
        // whole row instead of showing an empty label. The email row below follows the same rule.
        commentContainer.setVisibility(TextUtils.isEmpty(comment)? View.GONE : View.VISIBLE);

        String email = order.getEmail();
        emailView.setText(email);
        emailContainer.setVisibility(TextUtils.isEmpty(email)? View.GONE : View.VISIBLE);

        Address address = order.getAddress();
        // A null address leaves the previous address text in place. The row's visibility depends
        // only on showAddress, not on whether an address exists.
        if(address != null) {
            addressView.setText(address.formatAddress());
        }
        addressContainer.setVisibility(showAddress? View.VISIBLE: View.GONE);
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
