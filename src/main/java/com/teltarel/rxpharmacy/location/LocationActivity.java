/*
 * Hosts the location screen: it supplies the activity_location layout through getLayoutId and sets
 * the toolbar title from the locations string once the base onCreate has run.
 */
package com.teltarel.rxpharmacy.location;

import android.os.Bundle;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

/**
 * Displays the pharmacy's locations.
 */
public class LocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        setToolbarTitle(R.string.locations_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_location;
    }
}
