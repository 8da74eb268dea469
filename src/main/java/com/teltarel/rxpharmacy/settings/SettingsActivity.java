/*
 * Settings screen with rows for About, terms of service, privacy policy and a HIPAA document. A
 * RxDataLoader delivers the stored PatientRecord, whose account controls whether the HIPAA row is
 * visible and whether requestHippa does anything. The terms text comes from a string resource; the
 * HIPAA document is fetched once with HipaaConsentRequest, cached, and shown in the same
 * html_dialog layout. Each dialog field is set while its dialog is open and cleared on Done or
 * cancel, which together with the isShowing checks stops a second copy from opening on repeated
 * taps.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.HipaaConsentInfo;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.HipaaConsentRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

/**
 * Shows app settings and other stuff.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * hippaDialog and termsDialog hold the open dialog, if any, and are cleared by Done or cancel.
     */
    private AlertDialog hippaDialog;
    private AlertDialog termsDialog;
    private View hippaRow;
    /**
     * Non-null only when the loaded record has an account; it gates both the row's visibility and
     * requestHippa.
     */
    private PharmacyAccount account;
    /**
     * Set after the first successful response and not cleared here, so later taps on this screen
     * show it without a new request.
     */
    private HipaaConsentInfo hippaDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings_title);
        View aboutRow = findViewById(R.id.about_row);
        View termsOfServiceRow = findViewById(R.id.terms_of_service);
        View privacyRow = findViewById(R.id.privacy);
        // Kept as a field because the loader callback toggles its visibility and the error
        // snackbar is anchored to it.
        hippaRow = findViewById(R.id.hippa);

        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // launch About page
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });

        termsOfServiceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermsOfService();
            }
        });

        privacyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track URL click in analytics
                Analytics.getInstance().logUserEvent("Settings", "Privacy Policy", "Click");

                // open Privacy Policy page
                String privacyPolicyUrl = getString(R.string.privacy_policy_url);
                // The privacy policy URL comes from resources and is opened through
                // CollectionUtils.
                CollectionUtils.openUrl(SettingsActivity.this, privacyPolicyUrl);
            }
        });

        hippaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHippa();
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {

            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord patientRecord) {
                // The row stays hidden until a record with an account arrives, and hides again if a
                // reload yields none.
                account = (patientRecord == null) ? null : patientRecord.getAccount();
                hippaRow.setVisibility((account == null) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Track screen views in analytics
        Analytics.getInstance().logPageView("Settings");
    }

    private void showTermsOfService() {
        // No dialog is built for an activity that is closing.
        if (isFinishing()) {
            return;
        }

        // The isShowing check also covers a dialog that was dismissed without Done or cancel,
        // whose reference is still set.
        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this, android.R.style.Theme_Material_Light_Dialog
        );
        // Inflated with no parent, because the dialog supplies the container when setView is
        // applied.
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView body = (TextView) dialogView.findViewById(R.id.body);
        title.setText(R.string.terms_of_service_dialog_title);
        // The resource holds HTML, which Html.fromHtml turns into styled text.
        body.setText(Html.fromHtml(dialogView.getContext().getApplicationContext().getString(R.string.terms_of_service_html)));

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the field lets the next tap build a new dialog.
                termsDialog = null;
            }
        });

        termsDialog = dialogBuilder.create();
        // Requested before show, since window features must be set before the dialog installs its
        // content.
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                termsDialog = null;
            }
        });
        // Logged each time the dialog opens, not once per screen.
        termsDialog.show();
        // Track dialog display in analytics
        Analytics.getInstance().logPanelView("Settings", "Terms of service");
    }

    private void requestHippa() {
        // No request is made without an account, which matches the row being hidden.
        if (account == null) {
            return;
        }

        if (hippaDialog != null && hippaDialog.isShowing()) {
            return;
        }

        // A cached document skips the request entirely.
        if (hippaDocument != null) {
            showHippaDialog(hippaDocument);
            return;
        }

        // The account identifies whose HIPAA document is fetched.
        HipaaConsentRequest request = new HipaaConsentRequest(
                context,
                account,
                new RxJsonRequest.Listener<HipaaConsentInfo>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing is cached, so the next tap sends the request again.
                        SnackbarHelper.showLong(SettingsActivity.this, hippaRow, R.string.show_hippa_network_error);
                    }

                    @Override
                    public void onResponse(HipaaConsentInfo hipaaConsentInfo) {
                        // Cached before showing, so the document is kept even if showHippaDialog
                        // returns early because the activity is finishing.
                        hippaDocument = hipaaConsentInfo;
                        showHippaDialog(hipaaConsentInfo);
                    }
                }
        );

        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    private void showHippaDialog(HipaaConsentInfo details) {
        // A null response is also stored in the cache field, leaving it null so that the next tap
        // sends a new request.
        if (details == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Guards against a second dialog when a response arrives while one is already open.
        if (hippaDialog != null && hippaDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this, android.R.style.Theme_Material_Light_Dialog
        );
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView body = (TextView) dialogView.findViewById(R.id.body);
        title.setText(details.getTitle());
        // The title and body come from the response, with the body parsed as HTML.
        body.setText(Html.fromHtml(details.getBody()));

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hippaDialog = null;
            }
        });

        hippaDialog = dialogBuilder.create();
        hippaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hippaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hippaDialog = null;
            }
        });
        hippaDialog.show();
        // Track dialog display in analytics
        Analytics.getInstance().logPanelView("Settings", "HIPAA authorization");
    }

    /**
     * Supplies the settings layout for this screen.
     */
    @Override protected int getLayoutId() {
        return R.layout.activity_settings;
    }

}
