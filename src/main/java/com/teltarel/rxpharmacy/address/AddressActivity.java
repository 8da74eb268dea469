/*
 * Hosts the address list screen, setting the toolbar title to the addresses title and returning
 * activity_address through getLayoutId.
 */
package com.teltarel.rxpharmacy.address;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

public class AddressActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.addresses_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_address;
    }
}
