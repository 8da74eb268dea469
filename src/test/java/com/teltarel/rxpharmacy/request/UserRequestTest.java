package com.teltarel.rxpharmacy.request;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserRequestTest {

    static Address newAddress(PharmacyAccount account) {
        Address address = new Address(account.getAccountId());
        address.setAddressLine1("1 Main St");
        address.setCity("Springfield");
        address.setState("IL");
        address.setZipCode("62701");
        return address;
    }

    @Test
    public void userPayloadReplacesStoredProfilesMedicationsAndAddresses() {
        PharmacyAccount account = signedInAccount();
        Profile profile = createProfile(account, "Pickup", "loc-downtown");
        createMedication(account, profile, "7000001", null);
        Address address = newAddress(account);
        Result<Void> addressCreated = new Result<>();
        sendOk(new CreateAddressRequest(app(), account, address, addressCreated), addressCreated);

        // Rows the service does not know
        Profile stale = new Profile(account.getAccountId(), "stale-profile");
        RecordDao.saveProfile(db(), stale);
        Medication staleRx = new Medication(account.getAccountId());
        staleRx.setProfileId(profile.getProfileId());
        staleRx.setMedicationId("stale-rx");
        staleRx.setRxNumber("1");
        RecordDao.saveMedication(db(), staleRx);
        Address staleAddress = newAddress(account);
        staleAddress.setAddressId("stale-address");
        RecordDao.saveAddress(db(), staleAddress);

        Result<Void> linked = new Result<>();
        sendOk(new AccountLinkRequest(app(), account, linked), linked);

        ArrayList<Profile> profiles = RecordDao.getProfiles(db(), account);
        assertEquals(1, profiles.size());
        assertEquals(profile.getProfileId(), profiles.get(0).getProfileId());
        HashMap<String, ArrayList<Medication>> medications = RecordDao.getMedicationsByProfile(db(), account);
        assertEquals(1, medications.size());
        assertEquals("7000001", medications.get(profile.getProfileId()).get(0).getRxNumber());
        ArrayList<Address> addresses = RecordDao.getAddresses(db(), account);
        assertEquals(1, addresses.size());
        assertEquals(address.getAddressId(), addresses.get(0).getAddressId());
    }

    @Test
    public void failedSignInReachesListenerWithServiceMessage() {
        PharmacyAccount account = signUp();
        Result<Void> result = new Result<>();
        send(new SignInRequest(app(), PHARMACY_ID, account.getEmail(), "Wrong#1234",
                new NamedRequestCallback<Void>("SignInRequest", result)), result);
        assertEquals("The email address or password is not correct", result.apiError.getMessage());
    }
}
