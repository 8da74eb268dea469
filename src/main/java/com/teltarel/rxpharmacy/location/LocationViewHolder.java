package com.teltarel.rxpharmacy.location;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.db.async.SetLocationTask;
import com.teltarel.rxpharmacy.model.OpeningHours;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;

/**
 * View holder for a pharmacy location.
 */
public class LocationViewHolder extends RecyclerView.ViewHolder {
    private PharmacyLocation location;

    // Declare UI elements.
    private View addressContainer;
    private TextView nameView;
    private TextView addressLineOneView;
    private TextView addressLineTwoView;
    private TextView addressLineThreeView;
    private TextView phoneView;
    private View starView;
    private CheckBox starBox;

    // Declare other members.
    private HoursAdapter hoursAdapter;

    public LocationViewHolder(View root) {
        super(root);
        Context context = root.getContext().getApplicationContext();

        // Initialize the view.
        addressContainer = root.findViewById(R.id.address_container);
        nameView = (TextView)root.findViewById(R.id.location_name);
        addressLineOneView = (TextView)root.findViewById(R.id.address_line_one);
        addressLineTwoView = (TextView)root.findViewById(R.id.address_line_two);
        addressLineThreeView = (TextView)root.findViewById(R.id.address_line_three);
        phoneView = (TextView)root.findViewById(R.id.phone);
        starView = root.findViewById(R.id.star);
        starBox = (CheckBox)root.findViewById(R.id.star_box);

        // Set up the hours list.
        RecyclerView hoursList = (RecyclerView)root.findViewById(R.id.hours_list);
        hoursList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        hoursAdapter = new HoursAdapter();
        hoursList.setAdapter(hoursAdapter);

        // Set up the address button to open a map.
        this.addressContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The holder can be clicked before bind has supplied a location.
                if (location == null) return;

                // Open the location in a map.
                CollectionUtils.openMap(v.getContext(), location.getLatitude(), location.getLongitude(), location.getName());
            }
        });

        // Set up the phone button to prompt for a phone call.
        phoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (location == null) return;

                // Launch the phone dialer.
                CollectionUtils.dial(v.getContext(), location.getPhone());
            }
        });

        // Handle taps of the star button.
        starView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();

                // A checked star means this is already the default, so the message is shown
                // without starting the task again.
                if (starBox.isChecked()) {
                    // The item is already selected.
                    showDefaultLocationMessage(context);
                    return;
                }

                if (location == null) return;

                // Make sure the location ID is available.
                String locationId = location.getLocationId();
                // An empty ID cannot be saved, so the tap is ignored without any message.
                if (TextUtils.isEmpty(locationId)) return;

                // Set the selected location.
                new SetLocationTask(context).execute(locationId);

                // Show a success message.
                showDefaultLocationMessage(context);
            }
        });

        // Set the tint for the checkbox.
        starBox.setBackgroundTintList(ColorStateList.valueOf(0xFFFBC02D));
    }

    private void showDefaultLocationMessage(Context context) {
        // The snackbar needs an activity, so nothing is shown when the view's context is a wrapper
        // or the application.
        if (!(context instanceof Activity)) return;

        SnackbarHelper.showShort((Activity) context, addressContainer, R.string.update_default_location_message);
    }

    /**
     * Populates the view with the specified object.
     */
    public void bind(PharmacyLocation location, boolean isSelected) {
        this.location = location;

        // Get the values for the fields.
        String name;
        String addressLineOne;
        String addressLineTwo;
        String phone;
        String addressLineThree;
        ArrayList<OpeningHours> hours;
        if (location != null) {
            // Get the name.
            name = location.getName();

            // Get the address lines.
            addressLineOne = location.getAddressLine1();
            addressLineTwo = location.getAddressLine2();

            // Get the phone number.
            phone = location.getPhone();

            // Get the city, state and zip code.
            String city = location.getCity();
            String state = location.getState();
            String zipCode = location.getZipCode();
            // The third line is built only when city, state and zip are all present, e.g. "Austin,
            // TX 78701"; otherwise it is left blank.
            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zipCode)) {
                addressLineThree = city + ", " + state + " " + zipCode;
            } else {
                addressLineThree = null;
            }

            // Get the hours.
            hours = location.getHours();
        } else {
            name = null;
            addressLineOne = null;
            addressLineTwo = null;
            phone = null;
            addressLineThree = null;
            hours = null;
        }

        // Bind the values to the views.
        nameView.setText(name);
        addressLineOneView.setText(addressLineOne);
        addressLineTwoView.setText(addressLineTwo);
        addressLineThreeView.setText(addressLineThree);
        phoneView.setText(phone);
        // Each row owns its own hours adapter, so rebinding a recycled row replaces the old hours.
        hoursAdapter.setHours(hours);

        // Set the checkbox state.
        starBox.setChecked(isSelected);

        // Show or hide views.
        nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        addressLineTwoView.setVisibility(TextUtils.isEmpty(addressLineTwo) ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
    }
}
