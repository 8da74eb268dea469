/*
 * Shows the About screen: it sets the toolbar title, fills the version labels from fixed values,
 * tints the credits button with the theme's primary color when one exists, and opens
 * CreditsActivity when that button is tapped. The layout comes from getLayoutId.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.ThemeManager;

/**
 * Activity to show information about this app.
 */
public class AboutActivity extends BaseActivity {

    private View creditsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.about);

        creditsButton = findViewById(R.id.credits_button);
        TextView versionNameLabel = (TextView) findViewById(R.id.version_name);
        TextView buildVersionLabel = (TextView) findViewById(R.id.version_code);

        // Must run after creditsButton is assigned, because applyHeaderColor colors that view.
        applyHeaderColor();

        // These values are fixed in code rather than read from the package, so each release means
        // editing them here.
        String versionName = "2.0.4";
        int versionCode = 20181211;

        // Each value fills the placeholder in its string resource.
        versionNameLabel.setText(getResources().getString(R.string.version_name_label, versionName));
        buildVersionLabel.setText(getResources().getString(R.string.build_number_label, versionCode));

        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show credits activity
                startActivity(new Intent(AboutActivity.this, CreditsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Track screen views in analytics
        Analytics.getInstance().logPageView("About");
    }

    private void applyHeaderColor() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        // With no primary color, the button keeps the background from its layout.
        if (null == primaryColor) {
            return;
        }

        creditsButton.setBackgroundColor(primaryColor);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }
}
