/*
 * Hosts the medications screen: it supplies the activity_medication layout through getLayoutId and
 * sets the toolbar title from the medications string once the base onCreate has run.
 */
package com.teltarel.rxpharmacy.medication;

import android.os.Bundle;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

/**
 * Displays the user's medications.
 */
public class MedicationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        setToolbarTitle(R.string.medications_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_medication;
    }
}
