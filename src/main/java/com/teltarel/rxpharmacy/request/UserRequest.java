/*
 * Base for account requests that send an email and password to the versioned user path and store
 * the returned account locally. getJsonBody builds the credential body and lets a subclass add
 * fields through addFields. parseUserResponse checks the success flag, reads the token and account
 * details, then writes the account, its profiles with their medications, and its addresses before
 * notifying data loaders. The URL comes from getUrl rather than the base constructor, so
 * overriding buildBaseUrl changes the endpoint.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserRequest extends ApiRequest {

    /**
     * Used for the request body and, when non-empty, to overwrite the account's email after
     * success; no body is sent unless both are non-empty.
     */
    private String email; //optional
    private String password; //optional

    public UserRequest(Context c, int method, String pharmacyId,
                          String email, String password,
                          NamedRequestCallback<Void> callback) {
        // The base gets a null URL and no account; getUrl supplies the address, and parsing
        // creates the account from pharmacyId.
        super(c, method, null, pharmacyId, callback);
        this.email = email;
        this.password = password;
    }

    public UserRequest(Context c, int method, PharmacyAccount user, RxJsonRequest.Listener<Void> callback) {
        // No credentials are kept, so getJsonBody returns null unless a subclass overrides it, and
        // parsing updates this existing account instead of creating one.
        super(c, method, null, user, callback);
        this.email = null;
        this.password = null;
    }

    @Override
    public String getUrl() {
        // Rebuilt from string resources on each call, replacing the null URL given to the base
        // constructor.
        return this.buildBaseUrl().build().toString();
    }

    /**
     * URI builder for the user api endpoint
     */
    protected Uri.Builder buildBaseUrl() {
        return Uri.parse(context.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user");
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {

        //Make sure the required email/password are present
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return null;

        // addFields runs after the credentials are put, so a subclass that puts emailAddress or
        // password replaces them, since JSONObject.put overwrites a key.
        JSONObject body = new JSONObject();
        body.put("emailAddress", email);
        body.put("password", password);

        //Add any custom fields to the payload
        this.addFields(body);

        return body;
    }

    /**
     * Subclasses may add extra fields to the request body
     */
    protected void addFields(JSONObject body) {}

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        return parseUserResponse(response);
    }

    /**
     * Parses the account details from the response and saves them locally
     */
    protected Void parseUserResponse(String response) throws ApiException, JSONException {
        JSONObject json = new JSONObject(response);

        //Make sure it was a success
        boolean success = JsonUtils.getRequiredBoolean(json, "success");
        // This reply reports success under a success key, unlike the result key read by
        // AcceptHipaaRequest.
        if(!success) throw new ApiException("User request unsuccessful");

        //Get the response data
        String token ;
        // With the default, a missing UserToken yields null; a subclass returning false reads it
        // through getRequiredString instead.
        if(isTokenOptional()) {
            token = JsonUtils.getStringOrDefault(json, "UserToken", null);
        } else {
            token = JsonUtils.getRequiredString(json, "UserToken");
        }

        // accountDetails must be an object or getJSONObject throws, and this happens before
        // anything is written to the database.
        JSONObject accountDetails = json.getJSONObject("accountDetails");
        String accountId = JsonUtils.getRequiredString(accountDetails, "accountIdentifier");
        boolean promptHipaa = JsonUtils.getRequiredBoolean(json, "promptHipaaConsent");
        boolean emailVerified = JsonUtils.getRequiredBoolean(json, "userEmailAddressVerified");

        //This is a sign-in or sign-up. There may not be a current account yet
        PharmacyAccount account;
        // With no account, one is made from pharmacyId and the returned accountIdentifier; an
        // existing account is updated in place and the returned identifier is not applied to it.
        if(user == null) {
            account = new PharmacyAccount(pharmacyId, accountId);
        } else {
            account = user;
        }

        //Update the account with new data from the response
        if(!TextUtils.isEmpty(token)) {
            // Only a non-empty token replaces the stored one, so a reply without a token keeps the
            // earlier token.
            account.setUserToken(token);
        }
        if(!TextUtils.isEmpty(email)) {
            account.setEmail(email);
        }
        account.setPromptHipaaConsent(promptHipaa);
        account.setEmailVerified(emailVerified);

        //Save this back in the database
        RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Save the account, then replace the stored profiles and addresses with the ones
        //from the response
        RecordDao.saveAccount(db, account);

        // Each saver replaces stored rows only when its array is present in accountDetails; a
        // missing array leaves the stored rows as they are.
        saveProfiles(db, account, accountDetails);
        saveAddresses(db, account, accountDetails);

        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    /**
     * Replaces the account's stored addresses with those in the reply. An empty array deletes them
     * all, and any entry that throws JSONException while being read is dropped after the old rows
     * are gone, so two readable entries out of three leave two stored.
     */
    private void saveAddresses(SQLiteDatabase db, PharmacyAccount account, JSONObject accountDetails) {
        JSONArray addresses ;
        try {
            addresses = accountDetails.getJSONArray("addresses");
        } catch(JSONException e) {
            //Maybe there are no addresses
            return;
        }

        RecordDao.deleteAddresses(db, account);
        for(int position=0; position<addresses.length(); position++) {
            try {
                JSONObject address = addresses.getJSONObject(position);

                String addressId = JsonUtils.getRequiredString(address, "addressIdentifier");
                Address addr = new Address(account.getAccountId());
                addr.setAddressId(addressId);
                addr.setAddressName(JsonUtils.getStringOrDefault(address, "addressName", null));
                addr.setAddressLine1(JsonUtils.getRequiredString(address, "address1"));
                addr.setAddressLine2(JsonUtils.getStringOrDefault(address, "address2", null));
                addr.setCity(JsonUtils.getRequiredString(address, "city"));
                addr.setState(JsonUtils.getRequiredString(address, "state"));
                addr.setZipCode(JsonUtils.getRequiredString(address, "postalCode"));

                RecordDao.saveAddress(db, addr);

            } catch (JSONException e) {
                //Skip it
            }
        }
    }

    /**
     * Replaces the account's profiles and every stored medication of the account, then re-saves
     * each profile from the reply with its medication list, so medications of a profile absent
     * from the reply are removed too. Patient fields are optional and stored as null when absent,
     * while a missing patient object makes getJSONObject throw and skips that profile row.
     */
    private void saveProfiles(SQLiteDatabase db, PharmacyAccount account, JSONObject accountDetails) {

        JSONArray profiles ;
        try {
            profiles = accountDetails.getJSONArray("profiles");
        } catch(JSONException e) {
            //Maybe there are no profiles
            return;
        }

        RecordDao.deleteProfiles(db, account);
        RecordDao.deleteMedications(db, account);
        for(int position=0; position<profiles.length(); position++) {
            try {
                JSONObject profileData = profiles.getJSONObject(position);

                String id = JsonUtils.getRequiredString(profileData, "patientProfileIdentifier");
                // Medications are saved before the profile row, keyed by the profile id.
                saveMedications(db, account, id, profileData);

                Profile profile = new Profile(account.getAccountId(), id);
                JSONObject patientProfile = profileData.getJSONObject("patient");
                profile.setFirstName(JsonUtils.getStringOrDefault(patientProfile, "firstName", null));
                profile.setLastName(JsonUtils.getStringOrDefault(patientProfile, "lastName", null));
                profile.setDateOfBirth(JsonUtils.getStringOrDefault(patientProfile, "dateOfBirth", null));
                profile.setDefaultDeliveryType(JsonUtils.getStringOrDefault(patientProfile, "defaultDeliveryType",null));
                profile.setDefaultLocationId(JsonUtils.getStringOrDefault(patientProfile, "defaultLocationIdentifier", null));
                profile.setDefaultAddressId(JsonUtils.getStringOrDefault(patientProfile, "defaultAddressIdentifier", null));

                RecordDao.saveProfile(db, profile);

            } catch (JSONException e) {
                //Skip it
            }
        }
    }

    /**
     * Stores each entry of the profile's medicationList under the given profile id. rxName may be
     * absent and lastRefilledDate becomes epoch milliseconds or null; an entry that throws
     * JSONException is skipped without stopping the others.
     */
    private void saveMedications(SQLiteDatabase db,
                                 PharmacyAccount account,
                                 String profileId,
                                 JSONObject profileData) {

        // A required string can still be empty, so an empty id skips the medications.
        if(TextUtils.isEmpty(profileId)) return;
        JSONArray medications ;
        try {
            medications = profileData.getJSONArray("medicationList");
        } catch(JSONException e) {
            //Maybe there are no medications for this profile
            return;
        }

        for(int position=0; position<medications.length(); position++) {
            try {
                JSONObject medication = medications.getJSONObject(position);
                String medicationId = JsonUtils.getRequiredString(medication, "medicationListMedicationIdentifier");
                String name = JsonUtils.getOptionalString(medication, "rxName");
                String rxNumber = JsonUtils.getRequiredString(medication, "rxNumber");
                String lastRefilledDateStr = JsonUtils.getStringOrDefault(medication, "lastRefilledDate", null);
                Long lastRefilled = parseDate(lastRefilledDateStr);

                Medication record = new Medication(account.getAccountId());
                record.setProfileId(profileId);
                record.setMedicationId(medicationId);
                record.setRxName(name);
                record.setRxNumber(rxNumber);
                record.setLastRefilledMillis(lastRefilled);
                RecordDao.saveMedication(db, record);

            } catch (JSONException e) {
                //Skip it
            }
        }
    }

    /**
     * Reads a timestamp without zone as UTC and returns milliseconds since the epoch, or null for
     * empty text or text that fails to parse. DateFormat.parse(String) need not consume the whole
     * string, so trailing text such as fractional seconds is ignored.
     */
    private Long parseDate(String dateStr) {
        if(TextUtils.isEmpty(dateStr)) return null;
        Long parsed = null; //These are optional dates, so just log failures
        try {
            // A new formatter is made per call; SimpleDateFormat instances are not thread-safe to
            // share.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = f.parse(dateStr);
            parsed = date.getTime();
        } catch(ParseException e) {
            Logger.getInstance().warn("AbstractUserRequest", "Unable to parse time: "+dateStr);
        }
        return parsed;
    }

    /**
     * When true, the user token in the response is optional; otherwise it is required
     */
    protected boolean isTokenOptional() {
        // With this default, a reply without UserToken still succeeds and the account keeps its
        // earlier token.
        return true;
    }

}
