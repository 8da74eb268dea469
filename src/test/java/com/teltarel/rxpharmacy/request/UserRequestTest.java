package com.teltarel.rxpharmacy.request;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Prescription2;
import com.teltarel.rxpharmacy.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserRequestTest {

    static Profile newProfile(PharmacyAccount account) {
        Profile profile = new Profile(account.getAccountId());
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setDateOfBirth("1980-01-02");
        profile.setDefaultDeliveryType("Pickup");
        profile.setDefaultLocationId("loc-downtown");
        return profile;
    }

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
        Profile profile = newProfile(account);
        Result<Void> created = new Result<>();
        sendOk(new CreateProfileRequest(app(), account, profile, "7000001", created), created);
        Address address = newAddress(account);
        Result<Void> addressCreated = new Result<>();
        sendOk(new CreateAddressRequest(app(), account, address, addressCreated), addressCreated);

        // Rows the service does not know
        Profile stale = new Profile(account.getAccountId(), "stale-profile");
        RecordDao.saveProfile(db(), stale);
        Prescription2 staleRx = new Prescription2(account.getAccountId());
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
        HashMap<String, ArrayList<Prescription2>> medications = RecordDao.getMedicationsByName(db(), account);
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

    @Test
    public void removeMedicationSendsItsDeleteBody() {
        PharmacyAccount account = signedInAccount();
        Profile profile = newProfile(account);
        Result<Void> created = new Result<>();
        sendOk(new CreateProfileRequest(app(), account, profile, "7000001", created), created);
        Result<Void> linked = new Result<>();
        sendOk(new AccountLinkRequest(app(), account, linked), linked);
        Prescription2 medication = RecordDao.getMedicationsByName(db(), account).get(profile.getProfileId()).get(0);

        Result<Void> removed = new Result<>();
        sendOk(new RemoveMedicationRequest(app(), account, medication, removed), removed);
        Result<Void> relinked = new Result<>();
        sendOk(new AccountLinkRequest(app(), account, relinked), relinked);

        // Gone on the service too, so the body named it
        assertTrue(RecordDao.getMedicationsByName(db(), account).isEmpty());
    }
}
