package com.teltarel.rxpharmacy.address;

import android.content.Context;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AddressRequest;
import com.teltarel.rxpharmacy.request.CreateAddressRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.HashMap;

/**
 * Screen for creating a new address. It fills in a fresh Address bound to the customer's
 * account; the base class handles loading, validation and saving.
 */
public class AddAddressActivity extends AddressEditActivity {
    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        Analytics.getInstance().logPageView("Add address");
    }

    @Override
    protected Address getAddress() {
        // Returns null until the loader has delivered a record or when there is no
        // account; saveAddress then does nothing.
        if (patientRecord == null) {
            return null;
        }
        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) {
            return null;
        }
        // A new address is created on every call, so each save attempt starts from an empty object
        // that saveAddress then fills from the fields.
        return new Address(account.getAccountId());
    }

    @Override
    protected AddressRequest createRequest(Context context, PharmacyAccount account,
                                           Address address,
                                           RxJsonRequest.Listener<Void> listener) {
        return new CreateAddressRequest(context, account, address, listener);
    }

    /**
     * Records whether the add succeeded. It runs before the spinner is hidden and before the
     * screen finishes.
     */
    @Override
    protected void onSaveResult(boolean success) {
        HashMap<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("Success", success);
        Analytics.getInstance().logSystemEventWithParams("Add Address", eventInfo);
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_address_title;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.add;
    }

    @Override
    protected int getErrorRes() {
        return R.string.add_address_network_error;
    }
}
