/*
 * Checks the refill screen when the database is empty and no account is signed in. Its empty state
 * offers a sign-in button, which starts registration, and a guest button, which starts the guest
 * refill and finishes the screen. open waits until either the empty state or the signed-in
 * container is visible, so it returns whatever the stored data leads to.
 */
package com.teltarel.rxpharmacy.refill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The refill screen of a user who is not signed in offers sign-in and the guest refill.
 */
@RunWith(RobolectricTestRunner.class)
public class RefillSignInChoiceTest {

    /**
     * Which of the two views appears depends on whether an account is stored, and that is only
     * known after loading, so the wait accepts either.
     */
    static RefillActivity open() {
        RefillActivity activity = Robolectric.buildActivity(RefillActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.registered_refill_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void signInOrContinueAsGuest() {
        TestSupport.clearDatabase();
        RefillActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registered_refill_container).getVisibility());

        activity.findViewById(R.id.sign_in_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        // The sign-in click does not finish the screen, so the same activity still takes the guest
        // click; only the guest path finishes it.
        activity.findViewById(R.id.guest_button).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuestRefillActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
