/*
 * Robolectric tests for the address screens, each run against a pharmacy and a signed-in account
 * that TestSupport sets up before every test. Addresses are either stored up front through a
 * CreateAddressRequest sent with TestSupport.sendOk, or typed into the add and update forms and
 * saved with the edit button. Results are then read back from the list rows, from the intent a row
 * click starts, or from the database through RecordDao.getAddresses. Form tests wait for the
 * activity's patientRecord to be set before typing, and wait for the activity to finish before
 * reading the database.
 */
package com.teltarel.rxpharmacy.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.CreateAddressRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The address list, adding an address and editing one.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * Set fresh before each test; createAddress uses its account id, and the database checks use
     * the account itself.
     */
    private PharmacyAccount account;

    @Before
    public void signedIn() {
        TestSupport.loadPharmacy();
        account = TestSupport.signedInAccount();
    }

    @After
    public void closeScreens() {
        // Runs after each test so that screens opened by this test are closed before the next one
        // starts.
        TestSupport.closeScreens();
    }

    /**
     * Stores a "Home" address with both address lines through CreateAddressRequest, passing the
     * same Result to the request and to sendOk. Returns the local Address, whose getAddressId is
     * later compared with the id carried by intents.
     */
    private Address createAddress() {
        Address address = new Address(account.getAccountId());
        address.setAddressName("Home");
        address.setAddressLine1("1 Elm St");
        address.setAddressLine2("Apt 4");
        address.setCity("Chicago");
        address.setState("IL");
        address.setZipCode("60601");
        TestSupport.Result<Void> created = new TestSupport.Result<>();
        TestSupport.sendOk(new CreateAddressRequest(TestSupport.app(), account, address, created), created);
        return address;
    }

    /** Waits until the form has the record. */
    private static <T extends AddressEditActivity> T whenLoaded(T activity) {
        // Uses the type bound T so callers get their own activity type back without a cast.
        TestSupport.idleUntil(() -> activity.patientRecord != null);
        return activity;
    }

    /**
     * Sets the text directly on the EditText, with no key events; an empty string clears the
     * field.
     */
    private static void type(AddressEditActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsAddressesAndOpensThem() {
        Address address = createAddress();
        AddressActivity activity = TestSupport.open(AddressActivity.class, null);
        AddressFragment fragment = (AddressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.address_fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        // The rows fill in asynchronously. Waiting for exactly one child also shows that the
        // single stored address is the only row.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("Home", text(row, R.id.address_name));
        assertEquals("1 Elm St", text(row, R.id.address_line_one));
        // The third row line joins city, state and zip as "City, ST zip": Chicago + IL + 60601
        // gives "Chicago, IL 60601".
        assertEquals("Chicago, IL 60601", text(row, R.id.address_line_three));

        row.performClick();
        // Clicking the row starts UpdateAddressActivity and carries the address id under the
        // EXTRA_ADDRESS_ID key.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(address.getAddressId(), next.getStringExtra("rxpharmacy.address.EXTRA_ADDRESS_ID"));
    }

    @Test
    public void addAddress() {
        // The second address line is left blank here, so the save does not need it.
        AddAddressActivity activity = whenLoaded(TestSupport.open(AddAddressActivity.class, null));
        type(activity, R.id.address_name, "Work");
        type(activity, R.id.address_line_one, "200 W Adams St");
        type(activity, R.id.city, "Chicago");
        type(activity, R.id.state, "IL");
        type(activity, R.id.zip_code, "60606");

        activity.findViewById(R.id.edit_button).performClick();
        // Saving finishes the activity, so the database is read only after isFinishing turns true.
        TestSupport.idleUntil(activity::isFinishing);

        ArrayList<Address> addresses = RecordDao.getAddresses(TestSupport.db(), account);
        assertEquals(1, addresses.size());
        assertEquals("200 W Adams St", addresses.get(0).getAddressLine1());
        // The saved row gets a non-empty address id even though the form never set one.
        assertTrue(addresses.get(0).getAddressId().length() > 0);
    }

    @Test
    public void missingCityIsReported() {
        AddAddressActivity activity = whenLoaded(TestSupport.open(AddAddressActivity.class, null));
        type(activity, R.id.address_name, "Work");
        type(activity, R.id.address_line_one, "200 W Adams St");
        type(activity, R.id.state, "IL");
        type(activity, R.id.zip_code, "60606");

        activity.findViewById(R.id.edit_button).performClick();
        // With the city left empty, the city_missing message is shown and no address row is
        // written.
        TestSupport.idleUntil(() -> TestSupport.shows(activity, R.string.city_missing));
        assertTrue(RecordDao.getAddresses(TestSupport.db(), account).isEmpty());
    }

    @Test
    public void editAddress() {
        Address address = createAddress();
        Intent intent = new Intent(TestSupport.app(), UpdateAddressActivity.class)
                .putExtra("rxpharmacy.address.EXTRA_ADDRESS_ID", address.getAddressId());
        UpdateAddressActivity activity = whenLoaded(TestSupport.open(UpdateAddressActivity.class, intent));
        // The form opens already filled from the stored address whose id was passed in the intent.
        assertEquals("1 Elm St", text(activity.getWindow().getDecorView(), R.id.address_line_one));

        type(activity, R.id.address_line_one, "2 Oak Ave");
        // Clearing line two should store an empty string rather than keep the old "Apt 4".
        type(activity, R.id.address_line_two, "");
        activity.findViewById(R.id.edit_button).performClick();
        TestSupport.idleUntil(activity::isFinishing);

        ArrayList<Address> addresses = RecordDao.getAddresses(TestSupport.db(), account);
        assertEquals(1, addresses.size());
        assertEquals("2 Oak Ave", addresses.get(0).getAddressLine1());
        assertEquals("", addresses.get(0).getAddressLine2());
        // A field the user did not touch keeps its stored value, so the name is still "Home".
        assertEquals("Home", addresses.get(0).getAddressName());
    }
}
