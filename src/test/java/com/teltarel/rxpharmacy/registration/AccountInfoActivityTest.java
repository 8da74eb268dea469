/*
 * Drives AccountInfoActivity under Robolectric through email-code verification and resend, the
 * privacy-notice consent dialogs, and sign-out. Each test first builds an account with TestSupport
 * helpers (signUp, verifiedAccount or signedInAccount), then opens the screen with open, which
 * returns only once the shown email matches that account. Dialog steps are chained through
 * waitForDialog, which is handed the dialog already seen so each step waits for a newer one
 * instead of re-reading the old. Outcomes are checked by reading the stored account through
 * RecordDao and by activity.isFinishing.
 */
package com.teltarel.rxpharmacy.registration;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.VerifyCodeRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Verify the email code and resend it, the HIPAA consent, sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    /**
     * Runs before every test: the database is cleared and the pharmacy loaded again, so accounts
     * created by one test are not seen by the next.
     */
    @Before
    public void setUp() {
        clearDatabase();
        loadPharmacy();
    }

    /**
     * Builds the activity through its full lifecycle with the should-finish extra set as given.
     * The two consent tests pass true and expect the screen to close on their own; the other tests
     * pass false.
     */
    private static AccountInfoActivity open(PharmacyAccount account, boolean shouldFinish) {
        Intent intent = new Intent(app(), AccountInfoActivity.class)
                .putExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", shouldFinish);
        AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
        idleUntil(() -> account.getEmail().equals(((TextView) activity.findViewById(R.id.email)).getText().toString()));
        return activity;
    }

    /** A signed-up account whose email is verified, still asked for the HIPAA consent. */
    private static PharmacyAccount verifiedAccount() {
        // The verify request uses the last code sent to this email, so it can only run after
        // signUp has sent one; the link request follows once verification succeeded.
        PharmacyAccount account = signUp();
        Result<Void> verified = new Result<>();
        sendOk(new VerifyCodeRequest(app(), account, standIn().lastVerificationCode(account.getEmail()), verified), verified);
        Result<Void> linked = new Result<>();
        sendOk(new AccountLinkRequest(app(), account, linked), linked);
        // Returns the account as read back from the database, not the signed-up object, so the
        // flags the tests check come from what the two requests stored.
        return RecordDao.getAccount(db());
    }

    /**
     * Passing the dialog already seen makes the wait skip it, so after a button click the test
     * waits for the next dialog; null accepts the first dialog shown. The cast means any other
     * dialog type appearing fails here.
     */
    private static AlertDialog waitForDialog(Dialog previous) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string,
     * for messages whose view id the test does not use; a message with extra text around it is not
     * found.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void codeIsVerifiedAndEmailResent() {
        PharmacyAccount account = signUp();
        AccountInfoActivity activity = open(account, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verification_message).getVisibility());

        // The code sent at sign-up is kept so the resend can be shown to produce a different one.
        String firstCode = standIn().lastVerificationCode(account.getEmail());
        activity.findViewById(R.id.resend_button).performClick();
        // The spinner turning GONE marks the resend request as finished before the new code is
        // read.
        idleUntil(() -> activity.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        String code = standIn().lastVerificationCode(account.getEmail());
        assertNotEquals(firstCode, code);
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.resend_verification_success)));

        ((EditText) activity.findViewById(R.id.verification_code)).setText(code);
        // Verification uses the resent code, not the first, so this also shows the newer code is
        // accepted.
        activity.findViewById(R.id.verify_button).performClick();
        idleUntil(() -> RecordDao.getAccount(db()).isEmailVerified());
        idleUntil(() -> activity.findViewById(R.id.verification_code_layout).getVisibility() == View.GONE);
    }

    @Test
    public void emptyCodeIsRefused() {
        PharmacyAccount account = signUp();
        AccountInfoActivity activity = open(account, false);

        // Pressing verify with the code field empty must show the empty-code message without
        // starting a request, which the hidden spinner confirms.
        activity.findViewById(R.id.verify_button).performClick();
        idleUntil(() -> showsText(activity.getWindow().getDecorView(), activity.getString(R.string.verification_code_empty)));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void acceptedConsentIsStoredAndScreenCloses() {
        PharmacyAccount account = verifiedAccount();
        AccountInfoActivity activity = open(account, true);

        // For a verified account the consent dialog opens by itself after the screen loads, so the
        // first dialog is awaited with no predecessor.
        AlertDialog dialog = waitForDialog(null);
        assertEquals("Notice of Privacy Practices", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting clears the stored prompt flag; because should-finish was true the screen then
        // closes.
        idleUntil(() -> !RecordDao.getAccount(db()).isPromptHipaaConsent());
        idleUntil(activity::isFinishing);
    }

    @Test
    public void rejectedConsentOffersReviewThenGuest() {
        PharmacyAccount account = verifiedAccount();
        AccountInfoActivity activity = open(account, true);

        AlertDialog consent = waitForDialog(null);
        // Declining opens a second dialog: its positive button shows the notice again and its
        // negative button continues as a guest.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog declined = waitForDialog(consent);
        assertTrue(showsText(declined.getWindow().getDecorView(), activity.getString(R.string.hippa_declined_dialog_message)));

        // Review shows the consent again
        declined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        consent = waitForDialog(declined);
        assertTrue(showsText(consent.getWindow().getDecorView(), "Notice of Privacy Practices"));
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Continuing as a guest signs out
        declined = waitForDialog(consent);
        declined.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Continuing as a guest deletes the stored account entirely.
        idleUntil(() -> RecordDao.getAccount(db()) == null);
        idleUntil(activity::isFinishing);
    }

    @Test
    public void signOutClearsAccountAndCloses() {
        PharmacyAccount account = signedInAccount();
        AccountInfoActivity activity = open(account, false);
        // Opened with should-finish false, the screen stays open until sign-out is pressed.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.sign_out_button).performClick();
        idleUntil(() -> RecordDao.getAccount(db()) == null);
        idleUntil(activity::isFinishing);
    }
}
