/*
 * Runs the sign-in, sign-up and password-reset screen for a pharmacy's patient accounts. A loader
 * delivers a patient record whose pharmacy supplies the id that every request needs. If the record
 * already holds an account, the screen instead forwards to account info or links that account and
 * closes. A single mode field decides which fields show and which request the action button or the
 * keyboard action sends. Each request goes through the shared request queue, and its listener logs
 * an analytics event and updates the spinner and the error text; a visible spinner blocks a second
 * submit.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.DeviceUtils;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.landing.LogoLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.ApiError;
import com.teltarel.rxpharmacy.request.ApiErrorListener;
import com.teltarel.rxpharmacy.request.ForgotPasswordRequest;
import com.teltarel.rxpharmacy.request.NamedRequestCallback;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.SignInRequest;
import com.teltarel.rxpharmacy.request.SignUpRequest;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Intent extra for a refill id. When it is present the screen opens in sign-up mode and the id
     * is passed along with the sign-up request.
     */
    private static final String EXTRA_SUBMITTED_REFILL_ID = "rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID";
    /**
     * The three mode values are stored in mode and switched on in onActionClicked and trackScreen;
     * any other value makes both do nothing.
     */
    private static final int MODE_SIGN_IN = 0;
    private static final int MODE_SIGN_UP = 1;
    private static final int MODE_RESET = 2;

    public static void start(Activity from) {
        launch(from, null, null);
    }

    public static void startWithAccount(Activity from, PharmacyAccount account) {
        launch(from, account, null);
    }

    public static void startWithRefillId(Activity from, String refillId) {
        launch(from, null, refillId);
    }

    /**
     * A null caller does nothing. A non-null account sends the user to AccountInfoActivity instead
     * of this screen. The refill id is attached only when non-empty, so startWithRefillId(from,
     * "") opens a plain sign-in screen.
     */
    private static void launch(Activity from, PharmacyAccount account, String refillId) {
        if (from == null) {
            return;
        }
        Class target = account != null ? AccountInfoActivity.class : RegistrationActivity.class;
        Intent intent = new Intent(from, target);
        if (!TextUtils.isEmpty(refillId)) {
            intent.putExtra(EXTRA_SUBMITTED_REFILL_ID, refillId);
        }
        from.startActivity(intent);
    }

    /**
     * Stays null until the loader delivers. Until then signIn, signUp and resetPassword ignore
     * clicks.
     */
    private Pharmacy pharmacy;
    /**
     * Used by submitAccountLink for the request and the queue.
     */
    private Context appContext;
    private View scrollView;
    private ImageView logo;
    private EditText email;
    private EditText password;
    private View passwordContainer;
    private Button actionButton;
    private TextView loginModeButton;
    private View forgotPasswordButton;
    private View passwordRules;
    private TextView errorMessage;
    private View loadingSpinner;
    private LogoLoader logoLoader;
    /**
     * Changed only by the three show*Mode methods, so it always matches the visible button labels.
     */
    private int mode = MODE_SIGN_IN;
    private String refillId;
    /**
     * Makes sure the forward to account info or the account link happens once, even if the loader
     * delivers more than one record while the activity is alive.
     */
    private boolean redirectedToAccountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_registration);

        // Tablets get an unlocked orientation; other devices keep whatever orientation is
        // otherwise configured.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // A null theme color leaves the status bar at its default.
        Integer themeColor = ThemeManager.getInstance().getPrimaryColor();
        if (themeColor != null) {
            getWindow().setStatusBarColor(themeColor);
        }

        scrollView = findViewById(R.id.scroll_view);
        logo = (ImageView) findViewById(R.id.logo);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        passwordContainer = findViewById(R.id.password_container);
        actionButton = (Button) findViewById(R.id.action_button);
        loginModeButton = (TextView) findViewById(R.id.login_mode_button);
        forgotPasswordButton = findViewById(R.id.forgot_password);
        passwordRules = findViewById(R.id.password_rules);
        errorMessage = (TextView) findViewById(R.id.error_message);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // The logo is loaded only after the loader delivers the pharmacy.
        logoLoader = new LogoLoader(getApplicationContext(), logo);

        // Applies the theme button color before any data arrives; onLoadFinished applies it again
        // once the pharmacy is known.
        updateButtonColor();
        // Must run after the views are found, because showSignUpMode sets button texts and
        // visibilities.
        readIntentExtras();

        redirectedToAccountInfo = false;

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });

        // From sign-up or reset this goes back to sign-in; only from sign-in does it go to
        // sign-up. The old error and password-rules text are cleared first so they don't carry
        // over to the new form.
        loginModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);
                if (mode != MODE_SIGN_IN) {
                    showSignInMode();
                } else {
                    showSignUpMode();
                }
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);
                showPasswordResetMode();
            }
        });

        // Pressing the keyboard action on the password field submits the same way as the button,
        // including the in-flight guard.
        KeyboardUtils.setActionCallback(password, new KeyboardUtils.ActionCallback() {
            @Override
            public void onAction() {
                onActionClicked();
            }
        });

        // setup loader
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                // Produces the PatientRecord whose pharmacy and account drive the rest of
                // onLoadFinished.
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data) {

                // The pharmacy is kept in a field because signIn, signUp and resetPassword all read
                // its pharmacy id. Each of them returns silently while it is still null.
                pharmacy = data.getPharmacy();

                // Without a pharmacy there is no pharmacy id for any request, so the screen closes
                // instead of showing a form that cannot submit.
                if (pharmacy == null) {
                    finish();
                    return;
                }

                updateButtonColor();

                // A null account means nobody is signed in, and the form stays up for sign-in or
                // sign-up.
                final PharmacyAccount account = data.getAccount();

                // Called with the account even when it is null, before any redirect decision.
                Analytics.getInstance().setUser(account);

                // With an account present on the first delivery: a fully verified account goes
                // straight to account info and this screen closes. An email-verified-only account
                // is linked first, and finishWhenDone=true closes the screen once the link request
                // ends either way. The return skips loading the logo, since the screen is leaving.
                if (!redirectedToAccountInfo && account != null) {
                    redirectedToAccountInfo = true;
                    if (!account.isEmailVerifiedOnly()) {
                        AccountInfoActivity.start(RegistrationActivity.this, true);
                        finish();
                    } else {
                        submitAccountLink(account, true);
                    }
                    return;
                }

                // The logo is loaded only when the form stays visible.
                logoLoader.loadLogo(pharmacy);
                updateButtonColor();
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
                // nothing to do
            }
        });
    }

    @Override
    protected void onResume() {
        // Logs the page view and also a panel view for the current mode. The mode may already be
        // sign-up here if a refill id was passed in.
        super.onResume();
        Analytics.getInstance().logPageView("Registration");
        trackScreen();
    }

    /**
     * A missing extra leaves refillId null, which the sign-up request then receives. Only a
     * non-empty id switches the form to sign-up.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        refillId = intent.getStringExtra(EXTRA_SUBMITTED_REFILL_ID);
        if (!TextUtils.isEmpty(refillId)) {
            showSignUpMode();
        }
    }

    /**
     * The keyboard is hidden even when the click is ignored. A visible spinner means a request is
     * still pending, so repeat taps send nothing.
     */
    private void onActionClicked() {
        KeyboardUtils.hideKeyboard(this, password);
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (mode) {
            case MODE_SIGN_IN:
                signIn();
                break;
            case MODE_SIGN_UP:
                signUp();
                break;
            case MODE_RESET:
                resetPassword();
                break;
        }
    }

    /**
     * Needs both email and password. With either one empty, the empty-fields message shows and no
     * request is sent. Sign-in never checks the password rules.
     */
    private void signIn() {
        if (pharmacy == null) {
            return;
        }
        String pharmacyId = pharmacy.getPharmacyId();
        String emailAddress = email.getText().toString();
        String pass = password.getText().toString();
        // The password-rules hint belongs only to sign-up, so it is cleared whichever way sign-in
        // goes.
        passwordRules.setVisibility(View.GONE);

        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(pass)) {
            errorMessage.setText(R.string.account_info_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        errorMessage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        // The listener is wrapped with the name "SignInRequest". Success only logs and hides the
        // spinner; errors go to showError with signIn=true, which picks the sign-in fallback text.
        SignInRequest request = new SignInRequest(getApplicationContext(), pharmacyId, emailAddress,
                pass, new NamedRequestCallback<Void>("SignInRequest", new ApiErrorListener<Void>() {
            @Override
            public void onResponse(Void response) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Sign In", properties);
                // INVISIBLE rather than GONE, but either way the spinner is no longer VISIBLE, so
                // onActionClicked accepts clicks again.
                loadingSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(ApiError error) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Sign In", properties);

                loadingSpinner.setVisibility(View.GONE);
                showError(true, error);
            }
        }));

        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }

    /**
     * Checks run in order: empty fields, then password rules, then the request. Only a failed rule
     * check shows the rules hint, and the error text is hidden whenever the fields are non-empty.
     */
    private void signUp() {
        if (pharmacy == null) {
            return;
        }
        String pharmacyId = pharmacy.getPharmacyId();
        String emailAddress = email.getText().toString();
        String pass = password.getText().toString();

        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(pass)) {
            errorMessage.setText(R.string.account_info_empty);
            passwordRules.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        boolean passwordValid = isPasswordValid(pass);
        passwordRules.setVisibility(passwordValid ? View.GONE : View.VISIBLE);
        errorMessage.setVisibility(View.GONE);

        if (!passwordValid) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        // refillId may be null here when the screen was not opened with a refill. Errors go to
        // showError with signIn=false.
        SignUpRequest request = new SignUpRequest(getApplicationContext(), pharmacyId,
                emailAddress, pass, refillId, new NamedRequestCallback<Void>("SignUpRequest", new ApiErrorListener<Void>() {
            @Override
            public void onResponse(Void response) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Sign Up", properties);
                loadingSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(ApiError error) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Sign Up", properties);
                loadingSpinner.setVisibility(View.GONE);
                showError(false, error);
            }
        }));

        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }

    /**
     * Only the email is required, because the password container is hidden in reset mode.
     */
    private void resetPassword() {
        if (pharmacy == null) {
            return;
        }
        String pharmacyId = pharmacy.getPharmacyId();
        String emailAddress = email.getText().toString();
        if (TextUtils.isEmpty(emailAddress)) {
            errorMessage.setText(R.string.email_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        errorMessage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        // Uses a plain Volley listener, so every failure shows the same fixed reset-failure text
        // and the server's message is never read. On success a snackbar confirms the reset and the
        // form returns to sign-in mode.
        ForgotPasswordRequest request = new ForgotPasswordRequest(getApplicationContext(),
                pharmacyId, emailAddress, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Forgot Password", properties);

                loadingSpinner.setVisibility(View.GONE);
                errorMessage.setText(R.string.reset_password_failure);
                errorMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(Void response) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Forgot Password", properties);

                loadingSpinner.setVisibility(View.GONE);
                SnackbarHelper.showLong(RegistrationActivity.this, scrollView, R.string.reset_password_success);
                showSignInMode();
            }
        });

        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }

    /**
     * A non-empty message from the server is shown as is. Otherwise the fallback text depends on
     * which request failed. Either way the error view is made visible.
     */
    private void showError(boolean signIn, ApiError error) {
        String message = error.getMessage();
        if (TextUtils.isEmpty(message)) {
            int errorMessageRes;
            if (signIn) {
                errorMessageRes = R.string.sign_in_failed;
            } else {
                errorMessageRes = R.string.sign_up_failed;
            }
            errorMessage.setText(errorMessageRes);
        } else {
            errorMessage.setText(message);
        }
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Requires at least 8 characters, with at least one letter, one digit and one symbol from
     * @$!%*#?&. For example, "pharmacy1!" passes. "pharmacy12" fails with no symbol, and "Ab1!"
     * fails for being too short. Other characters such as '^' count toward the length but satisfy
     * no class.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        final int minLength = 8;
        if (password.length() < minLength) {
            return false;
        }

        boolean hasAlphabet = false;
        boolean hasDigit = false;
        boolean hasSpecialChar = false;

        // The else-if chain puts each character in at most one class. Letters and digits are
        // tested with Unicode-aware checks, so non-Latin letters and digits count too.
        for (Character c : password.toCharArray()) {
            if (Character.isAlphabetic(c)) {
                hasAlphabet = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (c == '@' || c == '$' || c == '!' || c == '%' || c == '*' || c == '#' || c == '?' || c == '&') {
                hasSpecialChar = true;
            }
        }

        return hasAlphabet && hasDigit && hasSpecialChar;
    }

    /**
     * A null theme color leaves the button's existing background in place.
     */
    private void updateButtonColor() {
        Integer buttonColor = ThemeManager.getInstance().getButtonColor();
        if (buttonColor == null) {
            return;
        }
        actionButton.setBackgroundColor(buttonColor);
    }

    /**
     * Logs a panel view named after the current mode under the Registration page. An unknown mode
     * leaves the name null and logs nothing.
     */
    private void trackScreen() {
        String screenName = null;

        switch (mode) {
            case MODE_SIGN_IN:
                screenName = "Sign in";
                break;
            case MODE_SIGN_UP:
                screenName = "Sign up";
                break;
            case MODE_RESET:
                screenName = "Password reset";
                break;
        }

        if (!TextUtils.isEmpty(screenName)) {
            Analytics.getInstance().logPanelView("Registration", screenName);
        }
    }

    /**
     * Each show*Mode method sets mode before calling trackScreen, so the logged panel matches the
     * new form.
     */
    private void showSignInMode() {
        actionButton.setText(R.string.sign_in);
        loginModeButton.setText(R.string.sign_up);
        passwordContainer.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        mode = MODE_SIGN_IN;
        trackScreen();
    }

    private void showSignUpMode() {
        actionButton.setText(R.string.sign_up);
        loginModeButton.setText(R.string.sign_in);
        passwordContainer.setVisibility(View.VISIBLE);
        // Sign-up hides the forgot-password link, while reset mode hides both the link and the
        // password field.
        forgotPasswordButton.setVisibility(View.GONE);
        mode = MODE_SIGN_UP;
        trackScreen();
    }

    private void showPasswordResetMode() {
        actionButton.setText(R.string.reset_password);
        loginModeButton.setText(R.string.sign_in);
        passwordContainer.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        mode = MODE_RESET;
        trackScreen();
    }

    /**
     * A null account does nothing and leaves the spinner hidden. On both success and failure the
     * spinner is hidden and, with finishWhenDone set, the screen closes. A failed link shows no
     * message to the user.
     */
    private void submitAccountLink(PharmacyAccount account, final boolean finishWhenDone) {
        if (account == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        AccountLinkRequest accountLinkRequest = new AccountLinkRequest(appContext,
                account, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                if (finishWhenDone) {
                    finish();
                }
            }

            @Override
            public void onResponse(Void response) {
                loadingSpinner.setVisibility(View.INVISIBLE);
                if (finishWhenDone) {
                    finish();
                }
            }
        });

        RequestManager.getInstance().addToRequestQueue(appContext, accountLinkRequest);
    }
}
