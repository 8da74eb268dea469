/*
 * Screen for the profiles list: it only sets the toolbar title and supplies the layout id for the
 * base activity.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

/**
 * Profiles list
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.profiles_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile;
    }

}
