/*
 * Shows a health survey described by the launching intent. It first gates the survey behind the
 * user's pharmacy account and a chosen profile, then loads the survey page in an embedded web
 * view. onCreate binds views and listeners and starts a loader. Each loaded PatientRecord fills
 * the profile spinner and hands its account to updateAccountState, which switches the sign-in,
 * validation and survey controls, opens a welcome dialog when there is no account, and may queue
 * an account link request. startSurvey builds the content URL and headers from the navigation
 * data, the loaded pharmacy, the account token and the selected profile, then swaps the welcome
 * views for the web view, whose client sends tel: links to the phone dialer.
 */
package com.teltarel.rxpharmacy.survey;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.NavTo;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSpinnerAdapter;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows the user to enter health survey information into the app.
 */

public class SurveyActivity extends BaseActivity {
    // Models
    private NavTo navigation;
    /**
     * Most recent record from the loader. It is null until a load delivers data, and startSurvey
     * and validateAccount both stop early while it is null.
     */
    private PatientRecord surveyData;

    // Adapters
    private ProfileSpinnerAdapter profileAdapter;

    // Dialogs
    private AlertDialog dialog;

    // State
    private boolean hasAccount;
    /**
     * Stays true until a load with exactly one non-null profile has selected that profile, so
     * later reloads do not override the user's spinner choice.
     */
    private boolean autoSelectProfile;
    /**
     * True until validateAccount sees an account passing isEmailVerifiedOnly. While it is true,
     * every load that carries an account triggers another link request.
     */
    private boolean accountCheckPending;
    /**
     * Counts link requests started from updateAccountState. validateAccount refuses once this
     * reaches 5, so a run of loads with a pending check sends at most five requests, at counts 0
     * through 4.
     */
    private int validationAttempts;

    // Views
    private View welcomeState;
    private WebView webView;
    private TextView headerText;
    private TextView messageText;
    private View validateAccountMessage;
    private View signInButton;
    private View startSurveyButton;
    private View skipSurveyButton;
    private View loadingSpinner;
    private View profileContainer;
    private Spinner profileSpinner;
    private TextView manageProfilesButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_survey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.survey_title);

        welcomeState = findViewById(R.id.welcome_state);
        webView = (WebView) findViewById(R.id.webview);
        headerText = (TextView) findViewById(R.id.header);
        messageText = (TextView) findViewById(R.id.message);
        validateAccountMessage = findViewById(R.id.validate_account_message);
        signInButton = findViewById(R.id.sign_in_button);
        startSurveyButton = findViewById(R.id.start_survey_button);
        skipSurveyButton = findViewById(R.id.skip_survey_button);
        loadingSpinner = findViewById(R.id.loading_spinner);
        profileContainer = findViewById(R.id.profile_container);
        profileSpinner = (Spinner) findViewById(R.id.profile_spinner);
        manageProfilesButton = (TextView) findViewById(R.id.manage_profiles_button);

        // Colors the buttons now if a theme color is already set. It runs again after each load
        // because applyThemeColor changes nothing when no primary color is available.
        applyThemeColor();

        // Reset on every creation, so a new activity checks the account again, counts attempts
        // from zero and may auto-select a profile again.
        accountCheckPending = true;
        validationAttempts = 0;
        autoSelectProfile = true;

        // Without navigation data there is no content to show, so the activity closes before any
        // listener or loader is set up.
        navigation = NavTo.fromIntent(getIntent());
        if (navigation == null) {
            finish();
            return;
        }

        profileAdapter = new ProfileSpinnerAdapter(context);
        profileSpinner.setAdapter(profileAdapter);

        // The custom client keeps page navigation inside the web view and diverts tel: links.
        // JavaScript is switched on for pages loaded here.
        webView.setWebViewClient(new SurveyWebClient());
        webView.getSettings().setJavaScriptEnabled(true);

        headerText.setText(navigation.getContentTitle());
        messageText.setText(navigation.getContentSummary());

        // updateAccountState only ever sets this field to true, once a load reports an account.
        hasAccount = false;

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegistration();
            }
        });
        startSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSurvey();
            }
        });
        skipSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
        manageProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SurveyActivity.this, ProfileActivity.class));
            }
        });

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the adapter's add-new entry opens profile creation and moves the spinner
                // back to its first position.
                if (parent.getItemAtPosition(position) instanceof AddNewItem) {
                    startActivity(new Intent(SurveyActivity.this, AddProfileActivity.class));
                    profileSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Once we know which user is logged in we can lookup their profiles
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {

            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                // The loader may deliver fresh records more than once, so onLoadFinished is
                // written to be repeatable.
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data) {
                surveyData = data;
                // A null record is ignored apart from clearing surveyData, which makes startSurvey
                // and validateAccount stop early until a later load.
                if (surveyData == null) return;

                applyThemeColor();

                ArrayList<Profile> profiles = surveyData.getProfiles();
                // Profiles reach the adapter before the auto-select step, so getPosition can find
                // the single profile.
                profileAdapter.setProfiles(profiles);

                PharmacyAccount account = surveyData.getAccount();

                updateAccountState(account);

                // If we have exactly one profile, auto-select it
                if (autoSelectProfile && !CollectionUtils.isEmpty(profiles) && profiles.size() == 1) {
                    // Example: with one profile P and autoSelectProfile true, P's adapter position
                    // is selected and the flag is cleared. A later load with one profile then
                    // leaves the spinner alone.
                    Profile profile = profiles.get(0);
                    selectProfile(profile);
                    if (profile != null) {
                        autoSelectProfile = false;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
                // do nothing
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including returns from the registration or profile screens.
        Analytics.getInstance().logPageView("Survey");
    }

    private void selectProfile(Profile profile) {
        if (profile == null) return;

        // A profile the adapter does not contain gives a negative position and changes nothing.
        int position = profileAdapter.getPosition(profile);
        if (position < 0) return;

        profileSpinner.setSelection(position);
    }

    private void updateAccountState(PharmacyAccount account) {
        // See if the user has an account yet
        boolean hasAccount = account != null;
        // The local hasAccount shadows the field. The local reflects this load only, while the
        // field records that an account has been seen at some point.
        boolean isVerified = CollectionUtils.isAccountVerified(account);

        if (hasAccount) {
            this.hasAccount = true;
            if (dialog != null) {
                // Cancelling fires the welcome dialog's cancel listener, which runs
                // onLoginCancelled. The field was set to true just above, so that path only clears
                // dialog and shows no snackbar.
                dialog.cancel();
            }
            // If we still need to validate their account, follow up
            if (accountCheckPending) {
                validateAccount();
                // The counter rises even when validateAccount returns early, so five loads with a
                // pending check use up every attempt.
                validationAttempts++;
            }
        } else {
            // With no account the user is prompted to sign in, or gets the cancelled snackbar when
            // the intent has no account message.
            showWelcomeDialog();
        }

        // Three outcomes. A verified account shows the profile choice and the start button. An
        // unverified account shows sign-in and the validation message. No account shows sign-in
        // only.
        int signInVisibility = isVerified ? View.GONE : View.VISIBLE;
        int surveyVisibility = isVerified ? View.VISIBLE : View.GONE;
        int validateAccountVisibility = hasAccount && !isVerified ? View.VISIBLE : View.GONE;

        signInButton.setVisibility(signInVisibility);
        profileContainer.setVisibility(surveyVisibility);
        startSurveyButton.setVisibility(surveyVisibility);

        validateAccountMessage.setVisibility(validateAccountVisibility);
    }

    private void showExitDialog() {
        // This dialog is held in a local rather than the dialog field, so account updates and
        // startSurvey do not cancel it. Only its positive button leaves the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.exit_survey_dialog_title);
        builder.setMessage(R.string.exit_survey_dialog_message);
        builder.setPositiveButton(R.string.exit_confirmed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing
            }
        });
        dialog.show();
    }

    private void showWelcomeDialog() {
        // Missing navigation or an empty account message counts as a cancelled login, so the user
        // sees the snackbar instead of an empty dialog.
        if (navigation == null) {
            onLoginCancelled();
            return;
        }

        String accountMessage = navigation.getAccountMessage();
        if (TextUtils.isEmpty(accountMessage)) {
            onLoginCancelled();
            return;
        }

        // Do not open two dialogs
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.welcome);
        builder.setMessage(accountMessage);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openRegistration();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                onLoginCancelled();
            }
        });

        // Stored in the field so updateAccountState and startSurvey can cancel it once an account
        // exists. The Cancel button and any cancel, whether by back, outside tap or code, all
        // route to onLoginCancelled.
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onLoginCancelled();
            }
        });
        dialog.show();
    }

    private void onLoginCancelled() {
        // Clearing the field lets showWelcomeDialog open a new dialog on a later load that still
        // has no account.
        dialog = null;
        // The snackbar appears only while no account has been seen, so cancels made by code after
        // sign-in stay silent.
        if (hasAccount) return;
        SnackbarHelper.showShort(this, headerText, R.string.survey_login_cancelled);
    }

    private void openRegistration() {
        RegistrationActivity.start(this);
    }

    private void startSurvey() {
        // navigation data must be present to start a health survey
        if (navigation == null) return;
        // Each missing prerequisite returns silently. Two cases show a snackbar instead: an
        // account failing isEmailVerifiedOnly and an empty profile ID.
        if (surveyData == null) return;

        String contentId = navigation.getContentId();
        if (TextUtils.isEmpty(contentId)) return;

        Pharmacy pharmacy = surveyData.getPharmacy();
        if (pharmacy == null) return;

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) return;

        PharmacyAccount account = surveyData.getAccount();
        if (account == null) return;

        if (!account.isEmailVerifiedOnly()) {
            SnackbarHelper.showLong(this, headerText, R.string.survey_account_needs_validation);
            return;
        }

        String userToken = account.getUserToken();
        if (TextUtils.isEmpty(userToken)) return;

        String profileId = null;
        String locationId = null;
        // Only a Profile entry supplies the IDs. The add-new entry, or no selection, leaves
        // profileId null and leads to the profile-missing message.
        Object item = profileSpinner.getSelectedItem();
        if (item instanceof Profile) {
            Profile profile = (Profile) item;
            profileId = profile.getProfileId();
            locationId = profile.getDefaultLocationId();
        }

        if (TextUtils.isEmpty(profileId)) {
            SnackbarHelper.showShort(this, profileSpinner, R.string.profile_missing);
            return;
        }

        String baseUrl = context.getString(R.string.rx_webservice_url);
        String apiVersion = context.getString(R.string.rx_api_version);

        // The location query parameter is appended only when the profile has a default location;
        // the profile ID selects the patient profile the survey is loaded for.
        Uri.Builder surveyUrlBuilder = Uri.parse(baseUrl).buildUpon()
                .appendPath(apiVersion)
                .appendPath("content")
                .appendPath(contentId)
                .appendQueryParameter("patientProfileIdentifier", profileId);
        if (!TextUtils.isEmpty(locationId)) {
            surveyUrlBuilder.appendQueryParameter("locationIdentifier", locationId);
        }

        // Example: with API version V, content 42, profile p7 and location L3, the result is
        // base/V/content/42?patientProfileIdentifier=p7&locationIdentifier=L3. With no location,
        // the last parameter is absent.
        String surveyUrl = surveyUrlBuilder.build().toString();

        Map<String, String> headers = new HashMap<>();

        // Authorization carries three comma-separated key=value pairs: the app token from
        // resources, the loaded pharmacy ID and the account's user token.
        String auth = "AppToken=" + context.getString(R.string.default_app_token);
        auth += ",PharmacyId=" + pharmacyId;
        auth += ",UserToken=" + userToken;
        headers.put("Authorization", auth);
        // The page is requested as HTML because the web view renders the response directly.
        headers.put("Accept", "text/html");

        // A comma-separated key=value string that includes this device's identifier and uses the
        // numeric SDK level as the OS version.
        String clientData =
                "VersionName=2.0.4" +
                        ",BuildNumber=20181211" +
                        ",DeviceId=" + DeviceInfo.getInstance().getDeviceId() +
                        ",OsName=Android" +
                        ",OsVersion=" + Build.VERSION.SDK_INT;
        headers.put("ClientData", clientData);

        // hasAccount is already true here, because this account came from a load that
        // updateAccountState handled. Cancelling the welcome dialog therefore shows no snackbar.
        if (dialog != null) {
            dialog.cancel();
        }

        // The spinner appears before loading starts and is hidden by
        // SurveyWebClient.onPageFinished. The welcome views are hidden at the same time as the web
        // view appears.
        loadingSpinner.setVisibility(View.VISIBLE);
        webView.loadUrl(surveyUrl, headers);
        webView.setVisibility(View.VISIBLE);
        welcomeState.setVisibility(View.GONE);
    }

    // Apply theme colors to all backgrounds
    private void applyThemeColor() {
        Integer color = ThemeManager.getInstance().getPrimaryColor();
        // A null color leaves the layout's own backgrounds untouched.
        if (color == null) return;

        signInButton.setBackgroundColor(color);
        skipSurveyButton.setBackgroundColor(color);
        startSurveyButton.setBackgroundColor(color);
    }

    private void validateAccount() {
        // No request is sent once validationAttempts reaches 5, which caps link requests for this
        // activity instance.
        if (validationAttempts >= 5) return;
        if (surveyData == null) return;
        PharmacyAccount account = surveyData.getAccount();
        if (account == null) return;

        // Only re-load if they are not yet verified
        if (account.isEmailVerifiedOnly()) {
            // A verified account still gets this one request but ends the pending state, so later
            // loads stop calling validateAccount.
            accountCheckPending = false;
        }

        // Both callbacks ignore the outcome. This method updates no state from the reply, so any
        // change to the account reaches the screen only through a later load.
        AccountLinkRequest loginRequest = new AccountLinkRequest(context, account, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // do nothing
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // do nothing
            }
        });

        RequestManager.getInstance().addToRequestQueue(context, loginRequest);
    }

    private void dialPhone(Uri uri) {
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);
        // Nothing happens when no app can handle ACTION_DIAL. Otherwise the dialer opens and this
        // activity finishes, which ends the survey.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            finish();
        }
    }

    private class SurveyWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (uri == null) return false;

            if (uri.toString().startsWith("tel:")) {
                dialPhone(uri);
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every page, including later pages within the survey.
            loadingSpinner.setVisibility(View.GONE);

            // A tel: URL that finishes loading without passing through the override above is also
            // sent to the dialer.
            if (url.startsWith("tel:")) {
                Uri uri = Uri.parse(url);
                dialPhone(uri);
            }
        }
    }
}
