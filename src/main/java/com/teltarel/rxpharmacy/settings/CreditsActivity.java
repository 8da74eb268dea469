package com.teltarel.rxpharmacy.settings;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;

/**
 * Activity to show this app's credits.
 */
public class CreditsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId, which the base activity inflates.
        setToolbarTitle(R.string.credits);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Track screen views in analytics
        Analytics.getInstance().logPageView("Credits");
    }

    /**
     * Supplies the layout for this screen's content.
     */
    @Override protected int getLayoutId() {
        return R.layout.activity_credits;
    }

}
