/*
 * Drives RegistrationActivity under Robolectric through sign-in, sign-up, the password rules, the
 * empty-field check, forgot-password mode and the automatic link of an already signed-in account.
 * Tests fill the form and press the action button through submit, then read the error message,
 * spinner and password-rules views or the account stored through RecordDao. Successful sign-in and
 * sign-up end in assertAccountInfoStarted, which checks the screen finished and started
 * AccountInfoActivity with the should-finish extra set. Tests needing an account the service knows
 * call signUp and then clear the local records, so the screen opens signed out.
 */
package com.teltarel.rxpharmacy.registration;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign in, sign up, forgot password and the account link on open.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * Runs before every test: the database is cleared and the pharmacy loaded again, so no account
     * carries over between tests.
     */
    @Before
    public void setUp() {
        clearDatabase();
        loadPharmacy();
    }

    private static RegistrationActivity open() {
        return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    /** Fills the form and taps the action button until the form reacts (it waits for the stored pharmacy). */
    private static void submit(RegistrationActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click is inside the condition, so it is repeated each time the condition is checked
        // until the spinner, error message or password rules appear. Any of the three counts as a
        // reaction, so callers still check which one it was.
        idleUntil(() -> {
            activity.findViewById(R.id.action_button).performClick();
            return activity.findViewById(R.id.loading_spinner).getVisibility() == View.VISIBLE
                    || activity.findViewById(R.id.error_message).getVisibility() == View.VISIBLE
                    || activity.findViewById(R.id.password_rules).getVisibility() == View.VISIBLE;
        });
    }

    private static String text(RegistrationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the screen to finish, then reads the intent it started; the extra defaults to
     * false here, so a missing should-finish extra fails the check.
     */
    private static void assertAccountInfoStarted(RegistrationActivity activity) {
        idleUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", false));
    }

    @Test
    public void signInShowsServiceMessageThenOpensAccountInfo() {
        PharmacyAccount existing = signUp();
        // The account exists at the service but the local records are cleared, so the screen opens
        // signed out and has to sign in remotely.
        RecordDao.clearAll(db());
        RegistrationActivity activity = open();

        submit(activity, existing.getEmail(), "Wrong#1234");
        // submit may return as soon as the spinner shows, so the error is awaited separately; its
        // text is the service's wording rather than a string resource.
        idleUntil(() -> activity.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("The email address or password is not correct", text(activity, R.id.error_message));

        submit(activity, existing.getEmail(), PASSWORD);
        assertAccountInfoStarted(activity);
        // The stored account has the remote account's id, so sign-in loaded the existing account
        // instead of creating one.
        assertEquals(existing.getAccountId(), RecordDao.getAccount(db()).getAccountId());
    }

    @Test
    public void signUpCreatesAccountAndOpensAccountInfo() {
        RegistrationActivity activity = open();
        // The mode button switches the form to sign-up, which the action button's label confirms.
        activity.findViewById(R.id.login_mode_button).performClick();
        assertEquals(activity.getString(R.string.sign_up), text(activity, R.id.action_button));

        // System.nanoTime makes the address differ on every run, so each run signs up a new email.
        String email = "new-" + System.nanoTime() + "@example.com";
        submit(activity, email, PASSWORD);
        assertAccountInfoStarted(activity);
        assertEquals(email, RecordDao.getAccount(db()).getEmail());
        // Sign-up sent a verification code to the new address.
        assertNotNull(standIn().lastVerificationCode(email));
    }

    @Test
    public void tooShortPasswordShowsRulesAndSendsNothing() {
        RegistrationActivity activity = open();
        activity.findViewById(R.id.login_mode_button).performClick();

        // The four-character password fails the rules before any request: the rules show, no
        // spinner starts and no account is stored.
        submit(activity, "short-" + System.nanoTime() + "@example.com", "ab1!");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_rules).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        assertNull(RecordDao.getAccount(db()));
    }

    @Test
    public void emptyPasswordIsRefused() {
        RegistrationActivity activity = open();

        // In sign-in mode an empty password shows the empty-field message locally and starts no
        // request.
        submit(activity, "someone@example.com", "");
        assertEquals(activity.getString(R.string.account_info_empty), text(activity, R.id.error_message));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void forgotPasswordAsksServiceAndReturnsToSignIn() {
        PharmacyAccount existing = signUp();
        RecordDao.clearAll(db());
        RegistrationActivity activity = open();
        // Forgot-password mode hides the password field, and submit's empty password is not
        // refused in this mode.
        activity.findViewById(R.id.forgot_password).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.password_container).getVisibility());

        submit(activity, existing.getEmail(), "");
        // Once the request finishes the form is back in sign-in mode, and the service's printed
        // output holds the reset request for this email and PHARMACY_ID.
        idleUntil(() -> activity.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.sign_in), text(activity, R.id.action_button));
        assertTrue(standIn().printed().contains("Password reset requested for " + existing.getEmail()
                + " at " + PHARMACY_ID + " (a reset link would be mailed)"));
    }

    @Test
    public void verifiedAccountIsLinkedOnOpenAndScreenCloses() {
        // An already signed-in account makes the screen link it as soon as it opens.
        PharmacyAccount account = signedInAccount();
        // A profile the service does not know; the link replaces the stored profiles
        RecordDao.saveProfile(db(), new Profile(account.getAccountId(), "stale-profile"));
        RegistrationActivity activity = open();

        // The screen finishes by itself, the stale profile is gone once the link replaced the
        // stored profiles, and it starts no other activity.
        idleUntil(activity::isFinishing);
        idleUntil(() -> RecordDao.getProfiles(db(), account).isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
