package com.teltarel.rxpharmacy.request;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.Announcement;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Prescription2;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.WrappedItem;
import com.teltarel.rxpharmacy.refill.RefillSession;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RefillRequestTest {

    /** The result whose name (the submitted id) is the given one. */
    private static Prescription result(ArrayList<Prescription> results, String id) {
        for (Prescription p : results) {
            if (id.equals(p.getName())) return p;
        }
        throw new AssertionError("no result for " + id);
    }

    private static long lastRefilled(String medicationId) {
        Cursor c = db().rawQuery("SELECT LastRefilledMillis FROM Medication WHERE MedicationId = ?", new String[] { medicationId });
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    @Test
    public void signedInRefillStoresResultPerItem() {
        PharmacyAccount account = signedInAccount();
        Profile profile = UserRequestTest.newProfile(account);
        Result<Void> created = new Result<>();
        sendOk(new CreateProfileRequest(app(), account, profile, null, created), created);
        ArrayList<Prescription2> items = new ArrayList<>();
        for (String rxNumber : Arrays.asList("7000001", "999")) {
            Prescription2 rx = new Prescription2(account.getAccountId());
            rx.setProfileId(profile.getProfileId());
            rx.setRxNumber(rxNumber);
            Result<Void> added = new Result<>();
            sendOk(new CreateMedicationRequest(app(), account, rx, added), added);
            items.add(rx);
        }

        WrappedItem refill = new WrappedItem(account);
        refill.setPrimary(profile);
        refill.setReference(new PharmacyLocation(PHARMACY_ID, "loc-downtown"));
        refill.setSequenceNumber(DeliveryType.PICKUP);
        refill.setItems(items);
        Result<String> result = new Result<>();
        sendOk(new RefillRequest(app(), account, refill, result), result);

        ArrayList<Prescription> results = RefillSession.getInstance().getMedications();
        assertEquals(2, results.size());
        assertEquals(1001, result(results, items.get(0).getMedicationId()).getStatus());
        assertEquals(1103, result(results, items.get(1).getMedicationId()).getStatus());
        assertTrue(lastRefilled(items.get(0).getMedicationId()) > 0);
        assertEquals(0, lastRefilled(items.get(1).getMedicationId()));
    }

    @Test
    public void guestRefillStoresResultPerItem() {
        Profile patient = new Profile();
        patient.setFirstName("Ann");
        patient.setLastName("Lee");
        patient.setDateOfBirth("1980-01-02");
        ArrayList<Prescription2> items = new ArrayList<>();
        for (String rxNumber : Arrays.asList("7000002", "999")) {
            Prescription2 rx = new Prescription2();
            rx.setMedicationId("item-" + rxNumber);
            rx.setRxNumber(rxNumber);
            items.add(rx);
        }
        Announcement refill = new Announcement();
        refill.setPrimary(patient);
        refill.setReference(new PharmacyLocation(PHARMACY_ID, "loc-downtown"));
        refill.setSequenceNumber(DeliveryType.PICKUP);
        refill.setItems(items);
        refill.setBody("guest@example.com");

        Result<String> result = new Result<>();
        String refillId = sendOk(new GuestRefillRequest(app(), PHARMACY_ID, refill, result), result);

        assertNotNull(refillId);
        ArrayList<Prescription> results = GuestRefillSession.getInstance().getItems();
        assertEquals(2, results.size());
        assertEquals(1001, result(results, "item-7000002").getStatus());
        assertEquals(1103, result(results, "item-999").getStatus());
        assertEquals(PHARMACY_ID, GuestRefillSession.getInstance().getOrder().getTitle());
    }
}
