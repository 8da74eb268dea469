/*
 * Exercises the profile list and the add and update profile screens, which share
 * EditProfileActivity. Each test starts signed in with pharmacy data loaded, opens its screens
 * through TestSupport.open, and closeScreens runs after each test. whenLoaded waits until the
 * screen's record and delivery options have arrived, and fill writes the name and birth date
 * fields. After that a test clicks save and reads the stored profiles back through RecordDao.
 * Validation tests check that a refused save shows its message and stores nothing.
 */
package com.teltarel.rxpharmacy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The profile list, adding a profile (with an Rx number that seeds a medication) and
 * editing one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Set before each test; every profile and medication in these tests is created and queried
     * under this account.
     */
    private PharmacyAccount account;

    @Before
    public void signedIn() {
        TestSupport.loadPharmacy();
        account = TestSupport.signedInAccount();
    }

    @After
    public void closeScreens() {
        TestSupport.closeScreens();
    }

    /** A profile at Riverside Uptown (not the pharmacy's default location) that takes mail. */
    private Profile createProfile() {
        // The profile's delivery type is Mail; the update test expects this profile to load with
        // delivery item 2 and location loc-uptown.
        return TestSupport.createProfile(account, "Mail", "loc-uptown");
    }

    /** Waits until the record is loaded and a location's delivery options are shown. */
    private static <T extends EditProfileActivity> T whenLoaded(T activity) {
        Spinner delivery = (Spinner) activity.findViewById(R.id.delivery_spinner);
        // patientRecord and the delivery spinner's selection both fill in asynchronously, and a
        // save needs both, so the screen is returned only once both are present.
        TestSupport.idleUntil(() -> activity.patientRecord != null && delivery.getSelectedItem() != null);
        return activity;
    }

    private static void fill(EditProfileActivity activity, String first, String last) {
        ((EditText) activity.findViewById(R.id.first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.last_name)).setText(last);
        ((Spinner) activity.findViewById(R.id.month_spinner)).setSelection(4); // April
        ((EditText) activity.findViewById(R.id.day)).setText("2");
        ((EditText) activity.findViewById(R.id.year)).setText("1980");
    }

    @Test
    public void listShowsProfilesAndOpensThem() {
        Profile profile = createProfile();
        ProfileActivity activity = TestSupport.open(ProfileActivity.class, null);
        ProfileFragment fragment = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.profile_fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        // One row is expected, for the one profile created.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The row shows the location's name, not its id.
        assertEquals("Riverside Uptown", ((TextView) row.findViewById(R.id.location)).getText().toString());

        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile id travels under this extra key, the same key
        // editProfileStartsFromItsOwnValues uses to open the update screen.
        assertEquals(profile.getProfileId(), next.getStringExtra("rxpharmacy.profile.PROFILE_ID"));
    }

    @Test
    public void addProfileWithRxNumberSeedsAMedication() {
        AddProfileActivity activity = whenLoaded(TestSupport.open(AddProfileActivity.class, null));
        // The Rx number field is offered only when adding a profile; the update test expects it to
        // be gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rx_number_container).getVisibility());
        fill(activity, "Bob", "Stone");
        ((EditText) activity.findViewById(R.id.rx_number)).setText("7000001");

        activity.findViewById(R.id.edit_button).performClick();
        // The screen finishes only after the profile and its seeded medication have been written.
        TestSupport.idleUntil(activity::isFinishing);

        ArrayList<Profile> profiles = RecordDao.getProfiles(TestSupport.db(), account);
        assertEquals(1, profiles.size());
        Profile saved = profiles.get(0);
        // The full name joins first and last name, and the date of birth comes out as
        // year-month-day from the fields fill wrote, so month index 4 becomes 04.
        assertEquals("Bob Stone", saved.getFullName());
        assertEquals("1980-04-02", saved.getDateOfBirth());
        // No delivery option was picked here, so Pickup is the one the location's options selected
        // by default.
        assertEquals("Pickup", saved.getDefaultDeliveryType());
        ArrayList<Medication> medications =
                RecordDao.getMedicationsByProfile(TestSupport.db(), account).get(saved.getProfileId());
        // The Rx number typed on the add screen becomes the new profile's first medication.
        assertEquals("7000001", medications.get(0).getRxNumber());
    }

    @Test
    public void missingLastNameIsReported() {
        AddProfileActivity activity = whenLoaded(TestSupport.open(AddProfileActivity.class, null));
        fill(activity, "Bob", "");

        activity.findViewById(R.id.edit_button).performClick();
        // The message appears asynchronously; once it is shown, the save is known to have been
        // refused.
        TestSupport.idleUntil(() -> TestSupport.shows(activity, R.string.last_name_missing));
        assertTrue(RecordDao.getProfiles(TestSupport.db(), account).isEmpty());
    }

    @Test
    public void locationWithoutDeliveryOptionsAsksForAChoice() {
        // With the location properties removed, the location has no delivery options; whenLoaded
        // waits for a delivery selection that would never come, so the test waits on the location
        // spinner instead.
        PharmacyDao.deleteLocationProperties(TestSupport.db(), TestSupport.PHARMACY_ID);
        AddProfileActivity activity = TestSupport.open(AddProfileActivity.class, null);
        Spinner location = (Spinner) activity.findViewById(R.id.location_spinner);
        TestSupport.idleUntil(() -> location.getSelectedItem() != null);
        fill(activity, "Bob", "Stone");

        activity.findViewById(R.id.edit_button).performClick();
        // The save is refused with the general add error, and nothing is stored.
        TestSupport.idleUntil(() -> TestSupport.shows(activity, R.string.add_profile_error));
        assertTrue(RecordDao.getProfiles(TestSupport.db(), account).isEmpty());
    }

    @Test
    public void editProfileStartsFromItsOwnValues() {
        Profile profile = createProfile();
        Intent intent = new Intent(TestSupport.app(), UpdateProfileActivity.class)
                .putExtra("rxpharmacy.profile.PROFILE_ID", profile.getProfileId());
        UpdateProfileActivity activity = whenLoaded(TestSupport.open(UpdateProfileActivity.class, intent));
        Spinner delivery = (Spinner) activity.findViewById(R.id.delivery_spinner);
        // The delivery spinner holds Integer items and can show another value before the profile's
        // own one loads, so the test waits until it holds 2.
        TestSupport.idleUntil(() -> Integer.valueOf(2).equals(delivery.getSelectedItem()));

        PharmacyLocation location = (PharmacyLocation) ((Spinner) activity.findViewById(R.id.location_spinner)).getSelectedItem();
        assertEquals("loc-uptown", location.getLocationId());
        assertEquals("Lee", ((EditText) activity.findViewById(R.id.last_name)).getText().toString());
        assertEquals("1980", ((EditText) activity.findViewById(R.id.year)).getText().toString());
        // On the update screen the Rx number field is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rx_number_container).getVisibility());

        ((EditText) activity.findViewById(R.id.last_name)).setText("Lee-Park");
        ((EditText) activity.findViewById(R.id.first_name)).setText(""); // not required at loc-uptown
        ((Spinner) activity.findViewById(R.id.delivery_spinner)).setSelection(0); // Pickup
        activity.findViewById(R.id.edit_button).performClick();
        // The screen finishes only after the update is stored, so the read below sees the new
        // values.
        TestSupport.idleUntil(activity::isFinishing);

        Profile saved = RecordDao.getProfile(TestSupport.db(), profile.getProfileId(), false);
        assertEquals("Lee-Park", saved.getLastName());
        // An empty first name is accepted at this location and stored as an empty string, unlike
        // the missing last name that the add test reports.
        assertEquals("", saved.getFirstName());
        assertEquals("Pickup", saved.getDefaultDeliveryType());
        assertEquals("loc-uptown", saved.getDefaultLocationId());
    }
}
