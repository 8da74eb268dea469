/*
 * Checks behaviour that screens share, using two real screens. CreditsActivity is used to check
 * that the stored pharmacy's colours reach the status bar and the title, and that the up button
 * closes the screen. ProfileActivity is used to check the empty-list state, its header text, and
 * that the add button opens AddProfileActivity.
 */
package com.teltarel.rxpharmacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.text.style.ForegroundColorSpan;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileFragment;
import com.teltarel.rxpharmacy.settings.CreditsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    // A screen takes the stored pharmacy's colours (bars and title) and closes on up.
    @Test
    public void screenTakesPharmacyColoursAndClosesOnUp() {
        TestSupport.loadPharmacy();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(TestSupport.db());

        CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // The colours are applied asynchronously, so the test waits until the status bar shows the
        // pharmacy's primary colour.
        TestSupport.idleUntil(() -> activity.getWindow().getStatusBarColor() == pharmacy.getPrimaryColor());
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        // The title is a Spanned string, and the colour is read from its first
        // ForegroundColorSpan.
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals((int) pharmacy.getTitleColor(), span.getForegroundColor());

        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    // An empty list shows its header and message; the add button opens the list's form.
    @Test
    public void emptyListShowsItsMessageAndAddOpensTheForm() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View list = ((ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.profile_fragment)).getView();
        // The list fills in asynchronously, so the test waits for the empty state to become
        // visible before checking the header.
        TestSupport.idleUntil(() -> list.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.profile_screen_header),
                ((TextView) list.findViewById(R.id.header)).getText().toString());

        list.findViewById(R.id.add_button).performClick();
        // Reads the intent that the add button started and checks that it targets
        // AddProfileActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddProfileActivity.class.getName(), started.getComponent().getClassName());
    }
}
