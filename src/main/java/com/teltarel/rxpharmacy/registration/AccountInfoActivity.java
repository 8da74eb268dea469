/*
 * Shows the linked account's email, verifies it with a user-entered code, walks through HIPAA
 * consent and signs out by running ClearDatabaseTask. A loader delivers the PatientRecord, and
 * each result refreshes the screen. A result closes the screen when there is no pharmacy or
 * account, starts a one-time consent sync, and opens the HIPAA dialog while the account still asks
 * for consent. Sign-out and the consent sync coordinate through shared flags, so a sign-out
 * requested while the link request is in flight waits for its reply before the task starts.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.async.ClearDatabaseTask;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.HipaaConsentInfo;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AcceptHipaaRequest;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.HipaaConsentRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.ResendEmailRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.VerifyCodeRequest;

import java.util.HashMap;

/**
 * Shows the account email and handles email verification, HIPAA consent and sign out.
 */
public class AccountInfoActivity extends BaseActivity {

    /**
     * Intent extra key for the shouldFinish flag, which readIntentExtras reads back with false as
     * the default.
     */
    private static final String EXTRA_SHOULD_FINISH = "rxpharmacy.registration.EXTRA_SHOULD_FINISH";

    /**
     * Does nothing for a null activity. With shouldFinish true, the screen closes itself once a
     * load shows the account is only email-verified.
     */
    public static void start(Activity activity, boolean shouldFinish) {
        if (activity == null) return;
        Intent intent = new Intent(activity, AccountInfoActivity.class);
        intent.putExtra(EXTRA_SHOULD_FINISH, shouldFinish);
        activity.startActivity(intent);
    }

    private View rootView;
    private ScrollView scrollView;

    private TextView emailText;
    private Button signOutButton;
    private TextView verificationMessage;
    private View codeLayout;
    private View verifyButtonLayout;
    private EditText codeInput;
    private Button resendButton;
    private Button verifyButton;

    private View loadingSpinner;

    /**
     * Kept so that a second show request is ignored while a dialog is on screen. The button
     * handlers null these references before acting, so the next call builds a fresh dialog.
     */
    private AlertDialog hipaaDialog;
    private AlertDialog declinedDialog;

    private boolean shouldFinish;

    /**
     * Account from the latest loader result. Every method that sends a request returns early while
     * it is null.
     */
    private PharmacyAccount account;
    /**
     * Terms cached after the first successful fetch, so later loads and the Review button reopen
     * the dialog without another request.
     */
    private HipaaConsentInfo hipaaTerms;

    /**
     * Non-null once the clearing task has started. It blocks a second sign-out and any new consent
     * sync, and only a load that finds no account resets it.
     */
    private ClearDatabaseTask signOutTask;
    /**
     * True until the first consent sync is launched or sign-out begins, which keeps the sync in
     * onLoadFinished to a single run.
     */
    private boolean firstLoad;
    /**
     * True while the account link request is in flight. A sign-out that arrives then is deferred
     * through pendingSignOut until onConsentSynced runs.
     */
    private boolean consentSyncing;
    private boolean pendingSignOut;
    /**
     * Set by signOut and checked by syncHipaaConsent, so no sync starts after the user chose to
     * sign out. This holds even while the task is still deferred and signOutTask is null.
     */
    private boolean signOutStarted;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.account_info);
        rootView = findViewById(R.id.root);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        emailText = (TextView) findViewById(R.id.email);
        signOutButton = (Button) findViewById(R.id.sign_out_button);
        verificationMessage = (TextView) findViewById(R.id.verification_message);
        codeLayout = findViewById(R.id.verification_code_layout);
        verifyButtonLayout = findViewById(R.id.verify_button_layout);
        codeInput = (EditText) findViewById(R.id.verification_code);
        resendButton = (Button) findViewById(R.id.resend_button);
        verifyButton = (Button) findViewById(R.id.verify_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // Colors the buttons now, and onLoadFinished applies the color again on each result.
        applyThemeColor();
        readIntentExtras();

         /* initialize fields */
        firstLoad = true;
        consentSyncing = false;
        pendingSignOut = false;
        signOutStarted = false;

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logUserEvent("Account info",
                        "Sign Out", "Click");
                signOut();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerificationEmail();
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerificationCode();
            }
        });

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    /* scroll verify button into view */
                     scrollToVerify();
                }
            }
        });

        // The keyboard's action key submits the code, the same as the Verify button.
        KeyboardUtils.setActionCallback(codeInput, new KeyboardUtils.ActionCallback() {
            @Override
            public void onAction() {
                submitVerificationCode();
            }
        });

        // Loader id 0 with no arguments. The callbacks can run for more than one result, which is
        // why firstLoad and the dialog guards keep one-time work from repeating.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public Loader<PatientRecord> onCreateLoader(int i, Bundle bundle) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord patientRecord) {
                 /* If user is not logged in, close this screen */
                if (patientRecord.getPharmacy() == null) {
                    finish();
                    return;
                }

                // Apply saved theme color
                applyThemeColor();

                 /* If the user is not linked then clean up and bail */
                account = patientRecord.getAccount();
                // setUser is called before the null check, so a record without an account passes
                // null.
                Analytics.getInstance().setUser(account);

                // With no account, the sign-out state and spinner are reset before closing,
                // leaving no stale task reference behind.
                if (account == null) {
                    signOutTask = null;
                    signOutStarted = false;
                    loadingSpinner.setVisibility(View.GONE);
                    finish();
                    return;
                }

                // syncHipaaConsent also clears firstLoad itself, so later results skip this
                // branch.
                if(firstLoad) {
                    syncHipaaConsent();
                }

                String email = account.getEmail();
                boolean verified = account.isEmailVerified();
                emailText.setText(email);
                // Passes !verified, so the message, code field and verify button appear only for
                // an unverified account.
                showVerificationMessage(email, !verified);

                /* If promptHIPAA is still true, show the dialog */
                if (verified && account.isPromptHipaaConsent()) {
                    // fetchHipaaTerms ignores the call while the dialog is showing, so repeated
                    // results don't stack dialogs.
                    fetchHipaaTerms();
                }

                /* Close activity if user has only verified email */
                if(shouldFinish && account.isEmailVerifiedOnly()) {
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
                // Ignore
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().logPageView("Account info");

        /* track user action if their account is not identified yet */
        if (!Analytics.getInstance().isSignedIn()) {
            Analytics.getInstance().logPanelView("Account info", "Verify");
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing intent or extra leaves shouldFinish at its default of false.
        if(intent == null) return;
        shouldFinish = intent.getBooleanExtra(EXTRA_SHOULD_FINISH, false);
    }

    /* scroll the verify button into view */
    private void scrollToVerify() {
        // Posted with a 200 ms delay, so it runs after this focus callback returns. The target y
        // is the verify button's bottom plus 150 px, which ScrollView clamps to its scroll range.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, verifyButton.getBottom() + 150);
            }
        }, 200);
    }

    private void applyThemeColor() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        // With no saved theme color, the buttons keep their layout backgrounds.
        if (primaryColor == null) return;

        signOutButton.setBackgroundColor(primaryColor);
        resendButton.setBackgroundColor(primaryColor);
        verifyButton.setBackgroundColor(primaryColor);
    }

    private void showVerificationMessage(String email, boolean show) {
        int showView = show? View.VISIBLE : View.GONE;
        // The code field and verify button follow show, but an empty email also hides the message.
        // For example, show=true with email "" gives a GONE message and a VISIBLE code layout, and
        // the text is set to null.
        int messageVisibility = TextUtils.isEmpty(email)? View.GONE : showView;
        String message = TextUtils.isEmpty(email)? null :
                context.getString(R.string.verification_message, email);
        verificationMessage.setText(message);
        verificationMessage.setVisibility(messageVisibility);

        codeLayout.setVisibility(showView);
        verifyButtonLayout.setVisibility(showView);
    }

    /* fetch hipaa terms and conditions */
    private void fetchHipaaTerms() {
        if (account == null) return;
        // Skips if the dialog is already up, and cached terms skip the network request.
        if (hipaaDialog != null && hipaaDialog.isShowing()) return;

        if(hipaaTerms != null) {
            showHipaaDialog(hipaaTerms);
            return;
        }

        HipaaConsentRequest request = new HipaaConsentRequest(context, account,
                new RxJsonRequest.Listener<HipaaConsentInfo>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is retried here. A later load result that still prompts for consent
                // calls this method again.
                SnackbarHelper.showLong(AccountInfoActivity.this, rootView,
                        R.string.show_hippa_network_error);
            }

            @Override
            public void onResponse(HipaaConsentInfo terms) {
                hipaaTerms = terms;
                showHipaaDialog(terms);
            }
        });
        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    /* send out a request to accept HIPAA */
    private void acceptHipaa(HipaaConsentInfo terms) {
        if (account == null) return;
        if (terms == null) return;

        // Sends the consent identifier of the accepted terms. Both replies log analytics, and a
        // failure also shows a snackbar.
        AcceptHipaaRequest request = new AcceptHipaaRequest(context, account,
                terms.getConsentIdentifier(),
                new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", false);
                params.put("Agree", true);
                Analytics.getInstance().logSystemEventWithParams("HIPAA Consent", params);
                SnackbarHelper.showLong(AccountInfoActivity.this, rootView,
                        R.string.accept_hippa_failed);
            }

            @Override
            public void onResponse(Void response) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", true);
                params.put("Agree", true);
                Analytics.getInstance().logSystemEventWithParams("HIPAA Consent", params);
            }
        });
        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    /* show user a dialog with HIPAA terms */
    private void showHipaaDialog(HipaaConsentInfo hipaaTerms) {
        // Skips when there are no terms or the activity is finishing, so no dialog is attached to
        // a closing screen.
        if (hipaaTerms == null || isFinishing()) return;
        if (hipaaDialog != null && hipaaDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View view = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView bodyView = (TextView) view.findViewById(R.id.body);
        titleView.setText(hipaaTerms.getTitle());
        // The terms body is HTML and is rendered with Html.fromHtml.
        bodyView.setText(Html.fromHtml(hipaaTerms.getBody()));
        builder.setView(view);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Drops the reference before accepting. The handler uses the cached field, which
                // fetchHipaaTerms sets to the same terms it shows.
                hipaaDialog = null;
                acceptHipaa(AccountInfoActivity.this.hipaaTerms);
            }
        });
        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onHipaaRejected();
            }
        });

        hipaaDialog = builder.create();
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling with back or an outside touch counts as a rejection, the same as the Reject
        // button.
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onHipaaRejected();
            }
        });
        hipaaDialog.show();
        Analytics.getInstance().logPanelView("Account info",
                "HIPAA authorization");
    }

    /**
     * Reached from both Reject and cancel. Clearing the reference lets the Review button show the
     * terms again.
     */
    private void onHipaaRejected() {
        hipaaDialog = null;
        showHipaaDeclinedDialog();
    }

    /* show alert dialog about declined hipaa */
    private void showHipaaDeclinedDialog() {
        if (isFinishing()) return;
        if (declinedDialog != null && declinedDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.hippa_declined_dialog_title)
               .setMessage(R.string.hippa_declined_dialog_message);

        // Review reopens the terms dialog from the cached terms, with no new request.
        builder.setPositiveButton(R.string.review_hippa_policy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                declinedDialog = null;
                showHipaaDialog(hipaaTerms);
            }
        });

        builder.setNegativeButton(R.string.continue_as_guest, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueAsGuest();
            }
        });

        declinedDialog = builder.create();

        declinedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        declinedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                continueAsGuest();
            }
        });
        // Back and outside touches are disabled, so the user must pick Review or Continue as
        // guest.
        declinedDialog.setCancelable(false);
        declinedDialog.setCanceledOnTouchOutside(false);
        declinedDialog.show();
        Analytics.getInstance().logPanelView("Account info",
                "HIPAA rejected");
    }

    /**
     * Final decline: logs Agree=false and signs out through the same path as the Sign Out button.
     */
    private void continueAsGuest() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Agree", false);
        Analytics.getInstance().logSystemEventWithParams("HIPAA Consent", params);
        declinedDialog = null;
        signOut();
    }

    /**
     * Once the task exists, repeated calls only show the spinner again. The spinner also blocks
     * resend and verify for the rest of the sign-out.
     */
    private void signOut() {
        loadingSpinner.setVisibility(View.VISIBLE);

        // Skip synchronizing hipaa consent when signing out
        firstLoad = false;

        // Prevent consent syncing once sign out has started
        signOutStarted = true;

        /* clear the database, or defer it until the consent sync finishes */
        if(signOutTask != null) return;

        // Example: the user taps Sign Out while the first load's link request is pending, so
        // consentSyncing is true and pendingSignOut is set. When the reply arrives,
        // onConsentSynced calls back here with consentSyncing false, and the task starts.
        if(consentSyncing) {
            pendingSignOut = true;
        } else {
            // The task gets the application context rather than this activity.
            signOutTask = new ClearDatabaseTask(this.getApplicationContext());
            signOutTask.execute();
        }
    }

    /**
     * Runs from the first load and after a successful code verification. It skips when there is no
     * account, when a clear is running, or when sign-out was already chosen.
     */
    private void syncHipaaConsent() {
        if (account == null) return;
        if (signOutTask != null) return;
        if (signOutStarted) return;

        firstLoad = false;
        consentSyncing = true;
        // Error and success end the sync the same way, so a failed link request still releases a
        // deferred sign-out.
        AccountLinkRequest linkRequest = new AccountLinkRequest(context, account,
                new RxJsonRequest.Listener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onConsentSynced();
                    }

                    @Override
                    public void onResponse(Void response) {
                        onConsentSynced();
                    }
                });
        RequestManager.getInstance().addToRequestQueue(context, linkRequest);
    }

    private void onConsentSynced() {
        // Must be cleared before signOut is re-entered, or signOut would defer again and never
        // start the task.
        consentSyncing = false;
        if (pendingSignOut) {
            signOut();
            pendingSignOut = false;
        }
    }

    private void resendVerificationEmail() {
        if (account == null) return;
        // The spinner's visibility serves as the busy flag, so a resend, verify or sign-out in
        // progress blocks another request.
        if (loadingSpinner.getVisibility() == View.VISIBLE) return;
        loadingSpinner.setVisibility(View.VISIBLE);

        ResendEmailRequest request = new ResendEmailRequest(context, account,
                new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Resend Email Verify", params);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarHelper.showLong(AccountInfoActivity.this, rootView,
                        R.string.resend_verification_failed);
            }

            @Override
            public void onResponse(Void response) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Resend Email Verify", params);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarHelper.showLong(AccountInfoActivity.this, rootView,
                        R.string.resend_verification_success);
            }
        });
        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }

    private void submitVerificationCode() {
        if (account == null) return;
        // The keyboard is hidden and focus cleared before the busy and empty checks, so even a
        // rejected tap dismisses the keyboard.
        KeyboardUtils.hideKeyboard(this, codeInput);
        codeInput.clearFocus();

        if (loadingSpinner.getVisibility() == View.VISIBLE) return;
        String code = codeInput.getText().toString();
        // Empty input shows a snackbar and sends nothing, and the spinner stays hidden.
        if (TextUtils.isEmpty(code)) {
            SnackbarHelper.showLong(this, rootView, R.string.verification_code_empty);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        VerifyCodeRequest request = new VerifyCodeRequest(context, account, code,
                new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Email Verify", params);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarHelper.showLong(AccountInfoActivity.this, rootView,
                        R.string.verification_failed);
            }

            // Hides the spinner and starts the consent sync, which returns early if sign-out has
            // begun.
            @Override
            public void onResponse(Void response) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Email Verify", params);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarHelper.showIndefinite(AccountInfoActivity.this, rootView,
                        R.string.verification_success);

                // sync HIPAA consent now that the email is verified
                syncHipaaConsent();
            }
        });
        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }
}
