/*
 * Tests LocationActivity's list of the seeded pharmacy's locations. Before each test the database
 * is cleared, the pharmacy is loaded and the activity is set up until the list shows three rows.
 * The h4000dp qualifier gives a screen tall enough to lay out every row, and row depends on this
 * because it searches only the list's attached child views. The tests check addresses, weekly
 * hours, the map and dial intents, and that starring a location stores it as the pharmacy's
 * default.
 */
package com.teltarel.rxpharmacy.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.PharmacyDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pharmacy's locations with their hours; open one in maps, call it, make it the default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class LocationTest {

    /**
     * Both fields are set in openLocations before each test runs.
     */
    private LocationActivity activity;
    private RecyclerView list;

    @Before
    public void openLocations() {
        TestSupport.clearDatabase();
        TestSupport.loadPharmacy();
        activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        LocationFragment fragment = (LocationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.location_fragment);
        list = (RecyclerView) fragment.getView().findViewById(R.id.location_list);
        // The seed pharmacy has three locations.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
    }

    /** The row showing the named location. */
    private View row(String name) {
        // Matches rows by their shown location name and fails the test with an AssertionError when
        // no row has that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.location_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHoursOpensMapAndCalls() {
        View downtown = row("Riverside Downtown");
        assertEquals("120 N State St", text(downtown, R.id.address_line_one));
        assertEquals("Chicago, IL 60601", text(downtown, R.id.address_line_three));
        RecyclerView hours = (RecyclerView) downtown.findViewById(R.id.hours_list);
        // One row of hours per day of the week, and the first row is Sunday.
        assertEquals(7, hours.getAdapter().getItemCount());
        assertEquals("Sunday", text(hours.getChildAt(0), R.id.day));
        assertEquals("10:00 AM - 4:00 PM", text(hours.getChildAt(0), R.id.time));

        downtown.findViewById(R.id.address_container).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo: URI that starts with the location's latitude and longitude.
        assertTrue(map.getData().toString().startsWith("geo:41.8839,-87.6278"));

        downtown.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent uses exactly the number shown in the phone field.
        assertEquals("tel:" + text(downtown, R.id.phone), dial.getData().toString());
    }

    @Test
    public void starMakesLocationTheDefault() {
        assertTrue(!((CheckBox) row("Riverside Uptown").findViewById(R.id.star_box)).isChecked());
        // The click goes to the star view, while the state is read from the star_box checkbox.
        row("Riverside Uptown").findViewById(R.id.star).performClick();
        // The row is looked up again on every poll instead of holding on to the earlier View.
        TestSupport.idleUntil(() -> ((CheckBox) row("Riverside Uptown").findViewById(R.id.star_box)).isChecked());
        // The choice is stored as the pharmacy's default location id.
        assertEquals("loc-uptown", PharmacyDao.getPharmacy(TestSupport.db()).getDefaultLocationId());
        // Only one location can be the default, so Downtown is left unchecked.
        assertTrue(!((CheckBox) row("Riverside Downtown").findViewById(R.id.star_box)).isChecked());
        assertTrue(TestSupport.shows(activity, R.string.update_default_location_message));
    }
}
