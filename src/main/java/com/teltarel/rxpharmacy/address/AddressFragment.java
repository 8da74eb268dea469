/*
 * Lists the customer's saved addresses by handing its base fragment an AddressAdapter, the add
 * screen class and the header, message and icon resources, then pushing each loaded record's
 * addresses into the adapter.
 */
package com.teltarel.rxpharmacy.address;

import android.support.v7.widget.RecyclerView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseFragment;
import com.teltarel.rxpharmacy.model.PatientRecord;

public class AddressFragment extends BaseFragment {
    /**
     * Kept from createAdapter so onDataLoaded can push new lists into it.
     */
    private AddressAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        Analytics.getInstance().logPageView("Addresses");
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        adapter = new AddressAdapter();
        return adapter;
    }

    @Override
    protected void onDataLoaded(PatientRecord patientRecord) {
        // Skips when no record arrived or the adapter has not been created yet, so the list keeps
        // what it last showed.
        if (patientRecord == null || adapter == null) {
            return;
        }
        // The customer's addresses are read from getAddresses; the same call is used by
        // UpdateAddressActivity.
        adapter.setAddresses(patientRecord.getAddresses());
    }

    @Override
    protected Class<?> getAddActivityClass() {
        // Screen to open for adding a new address.
        return AddAddressActivity.class;
    }

    @Override
    protected int getHeaderRes() {
        return R.string.addresses_title;
    }

    @Override
    protected int getMessageRes() {
        return R.string.address_screen_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_pin_gray;
    }
}
