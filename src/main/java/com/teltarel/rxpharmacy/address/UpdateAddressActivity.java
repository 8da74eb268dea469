/*
 * Edit screen for one saved address, picked by its id. start puts only the address id in the
 * intent and loadExtras reads it back. After each load, onAddressLoaded finds the matching Address
 * in the patient record's list and closes the screen when there is no id, no list or no match.
 * populateFields copies that Address into the form, and getAddress hands the same object to the
 * base save flow, which sends it with an UpdateAddressRequest.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AddressRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.UpdateAddressRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateAddressActivity extends AddressEditActivity {
    /**
     * Intent key for the address id; the Address object itself is not passed, so the screen works
     * from the loaded record.
     */
    private static final String EXTRA_ADDRESS_ID = "rxpharmacy.address.EXTRA_ADDRESS_ID";

    /**
     * Read from the intent in loadExtras; null when the extra is missing, which makes
     * onAddressLoaded close the screen.
     */
    private String addressId;
    /**
     * Matching entry from the loaded list, or null before a load or when nothing matched;
     * getAddress returns it, so saves do nothing while it is null.
     */
    private Address address;

    /**
     * Does nothing for a null address or activity; the id itself may be null, and the new screen
     * then closes after its load.
     */
    public static void start(Activity activity, Address address) {
        if (address == null) {
            return;
        }
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, UpdateAddressActivity.class);
        intent.putExtra(EXTRA_ADDRESS_ID, address.getAddressId());
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        Analytics.getInstance().logPageView("Edit address");
    }

    @Override
    protected void loadExtras() {
        super.loadExtras();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        addressId = intent.getStringExtra(EXTRA_ADDRESS_ID);
    }

    @Override
    protected void onAddressLoaded() {
        super.onAddressLoaded();

        // A null record clears any address found earlier, so a reload that brings no data cannot
        // leave a stale address selected.
        if (patientRecord == null) {
            address = null;
            return;
        }

        ArrayList<Address> addresses = patientRecord.getAddresses();
        // Without an id or any stored address there is nothing to edit, so the screen closes.
        if (TextUtils.isEmpty(addressId) || CollectionUtils.isEmpty(addresses)) {
            finish();
            return;
        }

        // Cleared before the search so an address from an earlier load is not kept when the id no
        // longer matches.
        this.address = null;
        // The loop variable shadows the field, so the match is stored through this.address;
        // addressId is known to be non-empty here.
        for (Address address : addresses) {
            if (addressId.equals(address.getAddressId())) {
                this.address = address;
                break;
            }
        }
        // Past the loop this name refers to the field again; when no address in the list carries
        // the id, the screen closes.
        if (address == null) {
            finish();
            return;
        }
    }

    @Override
    protected void populateFields() {
        super.populateFields();

        // onLoadFinished still calls this after onAddressLoaded found no match, so a null address
        // must leave the form untouched.
        if (patientRecord == null || address == null) {
            return;
        }

        nameField.setText(address.getAddressName());
        line1Field.setText(address.getAddressLine1());
        line2Field.setText(address.getAddressLine2());
        cityField.setText(address.getCity());
        stateField.setText(address.getState());
        zipField.setText(address.getZipCode());
    }

    @Override
    protected Address getAddress() {
        // The same object shown in the form; saveAddress overwrites its fields with the edited
        // values before sending it.
        return address;
    }

    @Override
    protected AddressRequest createRequest(Context context, PharmacyAccount account,
                                           Address address,
                                           RxJsonRequest.Listener<Void> listener) {
        return new UpdateAddressRequest(context, account, address, listener);
    }

    @Override
    protected void onSaveResult(boolean success) {
        HashMap<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("Success", success);
        Analytics.getInstance().logSystemEventWithParams("Edit Address", eventInfo);
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_address_title;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.update;
    }

    @Override
    protected int getErrorRes() {
        return R.string.update_address_network_error;
    }
}
