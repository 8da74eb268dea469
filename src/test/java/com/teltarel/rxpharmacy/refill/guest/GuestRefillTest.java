/*
 * Walks the guest refill wizard, a ViewPager whose pages are fragments found by tag, through its
 * profile, medication, delivery and review pages, then submits. next clicks the wizard's button
 * and advances the main looper by one second, so that delayed work and page changes run;
 * currentTab reports the page shown. Setup clears the database and the guest session's stored
 * order so that the pages start empty. After submission, the results screen lets the failed row's
 * Rx number be edited and resubmitted. Sign-up then carries the submitted refill's id to
 * registration.
 */
package com.teltarel.rxpharmacy.refill.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The guest refill wizard and its submission; the guest results, where the unknown
 * Rx number is corrected and resubmitted, then sign-up with the submitted refill's id.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestRefillTest {

    private GuestRefillActivity wizard;

    @Before
    public void openWizard() {
        TestSupport.clearDatabase();
        TestSupport.loadPharmacy();
        // GuestRefillSession is a single shared instance whose order outlives activities and
        // tests, so it is cleared before the wizard opens.
        GuestRefillSession.getInstance().clearOrder(TestSupport.app());
        wizard = Robolectric.buildActivity(GuestRefillActivity.class).setup().get();
        // The profile page is added and its locations load asynchronously, so the test waits for
        // both before typing.
        TestSupport.idleUntil(() -> page("PROFILE") != null
                && ((Spinner) page("PROFILE").findViewById(R.id.location_spinner)).getSelectedItem() != null);
    }

    private View page(String name) {
        // The tag is built from the page name, so PROFILE gives
        // rxpharmacy.refill.guest.PROFILE_FRAG_TAG; null is returned until that fragment has been
        // added.
        android.support.v4.app.Fragment fragment = wizard.getSupportFragmentManager()
                .findFragmentByTag("rxpharmacy.refill.guest." + name + "_FRAG_TAG");
        return fragment == null ? null : fragment.getView();
    }

    private void type(String page, int id, String text) {
        ((EditText) page(page).findViewById(id)).setText(text);
    }

    private void next() {
        wizard.findViewById(R.id.next_button).performClick();
        // idleFor also runs tasks posted with a delay of up to one second, not just those due
        // immediately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int currentTab() {
        return ((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem();
    }

    private void fillProfile() {
        type("PROFILE", R.id.first_name, "Ann");
        type("PROFILE", R.id.last_name, "Lee");
        ((Spinner) page("PROFILE").findViewById(R.id.month_spinner)).setSelection(4);
        type("PROFILE", R.id.day, "2");
        type("PROFILE", R.id.year, "1980");
        // With a complete profile, next moves the wizard to tab 1.
        next();
    }

    @Test
    public void guestRefillIsSubmittedCorrectedAndSignsUp() {
        fillProfile();
        assertEquals(1, currentTab());
        type("MEDICATION", R.id.rx_number, "7000001");
        page("MEDICATION").findViewById(R.id.add_button).performClick();
        // the page's order is reloaded in the background before it lists the added medication
        TestSupport.idleUntil(() -> page("MEDICATION").findViewById(R.id.selected_medications_title).getVisibility() == View.VISIBLE);
        // The second medication is only typed, not added; the review page below still lists two
        // items, so moving on also takes the typed entry.
        type("MEDICATION", R.id.rx_number, "7999999");
        type("MEDICATION", R.id.rx_name, "Metformin 500 mg");
        next();
        assertEquals(2, currentTab());
        type("DELIVERY", R.id.email, "ann@example.com");
        next();
        assertEquals(3, currentTab());
        assertEquals("Ann Lee", ((TextView) page("REVIEW").findViewById(R.id.name)).getText().toString());
        assertEquals(2, ((RecyclerView) page("REVIEW").findViewById(R.id.selected_medication_list)).getAdapter().getItemCount());

        // On the review page the same button submits the refill, and the wizard finishes once the
        // submission is done.
        wizard.findViewById(R.id.next_button).performClick();
        TestSupport.idleUntil(wizard::isFinishing);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        // The submitted refill's id must reach registration unchanged, as the sign-up check at the
        // end shows.
        String refillId = next.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");
        assertNotNull(refillId);

        // The results; the unknown Rx number is corrected in its row and resubmitted.
        GuestRefillConfirmationActivity results = Robolectric.buildActivity(GuestRefillConfirmationActivity.class, next).setup().get();
        TestSupport.idleUntil(() -> results.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        View root = results.findViewById(android.R.id.content);
        // The header's format arguments are 1 failure out of 2 items.
        assertTrue(TestSupport.shows(root, results.getString(R.string.refill_partially_complete_please_correct, 1, 2)));
        // Sign-up stays hidden while an item still needs correcting.
        assertEquals(View.GONE, results.findViewById(R.id.sign_up_button).getVisibility());
        RecyclerView list = (RecyclerView) results.findViewById(R.id.medication_list);
        View failed = list.getChildAt(0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.edit_medication_container).getVisibility());
        // The main looper is advanced by one second before and after typing, so any delayed work
        // started by the row or by the text change has run before resubmitting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) failed.findViewById(R.id.edit_rx_number)).setText("7000002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        results.findViewById(R.id.resubmit_button).performClick();
        TestSupport.idleUntil(() -> TestSupport.shows(root, results.getString(R.string.refill_confirmation_header_success)));
        assertEquals(View.GONE, results.findViewById(R.id.resubmit_button).getVisibility());
        assertEquals(View.VISIBLE, results.findViewById(R.id.sign_up_button).getVisibility());

        results.findViewById(R.id.sign_up_button).performClick();
        Intent signUp = shadowOf(results).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(refillId, signUp.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID"));
        // Starting sign-up also finishes the results screen.
        assertTrue(results.isFinishing());
    }

    @Test
    public void wizardStaysOnAnIncompleteProfile() {
        type("PROFILE", R.id.first_name, "Ann");
        next();
        // With the last name missing, the wizard stays on tab 0, shows the message and does not
        // finish.
        assertEquals(0, currentTab());
        assertTrue(TestSupport.shows(wizard, R.string.last_name_missing));
        assertFalse(wizard.isFinishing());
    }
}
