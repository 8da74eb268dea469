/*
 * getJsonBody turns the order held in refill into the POST body and records a fresh identifier in
 * refillId. parseRefillResponse later reads the per-medication results against the same order's
 * items. Both depend on the refill given to the constructor, and refillId is set only once a body
 * is built, which is the value the error log reports. Each successful item updates its matched
 * medication's last refill time in the database before the sorted results go to RefillSession.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.RegisteredRefillOrder;
import com.teltarel.rxpharmacy.refill.RefillSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a signed-in refill order and, on success, starts a RefillSession with the
 * per-medication results.
 */
public class RefillRequest extends ApiRequest {

    private RegisteredRefillOrder refill;
    /**
     * Set by getJsonBody and null until a body has been built.
     */
    private String refillId;

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        return parseRefillResponse(response);
    }

    public RefillRequest(Context context, PharmacyAccount account, RegisteredRefillOrder refill, Listener<String> listener) {
        super(context, Request.Method.POST, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon().appendPath(context.getString(R.string
                .rx_api_version)).appendPath("refill").build().toString(), account, listener);

        this.refill = refill;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A missing or incomplete order yields no body at all.
        if (refill == null || !refill.isComplete()) {
            return null;
        }

        JSONObject json = new JSONObject();

        // Each call makes a new UUID, so building the body twice gives two different identifiers.
        refillId = UUID.randomUUID().toString();
        json.put("refillIdentifier", refillId);

        String profileId = refill.getProfile().getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            json.put("patientProfileIdentifier", profileId);
        }

        String locationId = refill.getLocation().getLocationId();
        if (!TextUtils.isEmpty(locationId)) {
            json.put("locationIdentifier", locationId);
        }

        Integer type = refill.getDeliveryType();
        String deliveryType = DeliveryType.toDisplayName(type);
        if (!TextUtils.isEmpty(deliveryType)) {
            json.put("deliveryType", deliveryType);
        }

        // The address is sent only for shippable delivery types, and only when it has an id.
        if (DeliveryType.isShippable(type)) {
            Address addr = refill.getAddress();
            String addressId = addr != null ? addr.getAddressId() : null;

            if (!TextUtils.isEmpty(addressId)) {
                json.put("addressIdentifier", addressId);
            }
        }

        String email = refill.getAccount().getEmail();

        if (!TextUtils.isEmpty(email)) {
            json.put("emailAddress", email);
        }

        // The id list is always sent, even when it is empty.
        JSONArray medicationIdsJson = new JSONArray();
        for (Medication rx : refill.getItems()) {
            medicationIdsJson.put(rx.getMedicationId());
        }
        json.put("medicationListMedicationIdentifiers", medicationIdsJson);

        String comment = refill.getComment();
        if (!TextUtils.isEmpty(comment)) {
            json.put("comment", comment);
        }

        return json;
    }

    protected String parseRefillResponse(String response) throws ApiException, JSONException {
        if (TextUtils.isEmpty(response)) {
            throw new ApiException("Refill confirmation missing");
        }

        ArrayList<Medication> medications = refill.getItems();
        if (CollectionUtils.isEmpty(medications)) {
            throw new ApiException("Medications missing from refill data");
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(appContext).getWritableDatabase();
        ArrayList<RefillResult> completedMedications = new ArrayList<>();

        JSONObject responseJson = new JSONObject(response);
        // An entry with a bad field is logged and skipped rather than failing the request; only an
        // empty result list fails it. Example: three entries, one malformed and one failed, give
        // two results and a refilledCount of 1.
        JSONArray medListJson = responseJson.getJSONArray("medicationListMedicationIdentifiers");

        // One timestamp is shared by every medication refilled in this response.
        long refilledMillis = System.currentTimeMillis();

        int refilledCount = 0;
        for (int i = 0; i < medListJson.length(); i++) {
            String medicationId = null;
            try {
                JSONObject medJson = medListJson.getJSONObject(i);
                medicationId = JsonUtils.getRequiredString(medJson, "medicationListMedicationIdentifier");
                int messageCode = JsonUtils.getRequiredInt(medJson, "messageCode");
                int status = JsonUtils.getRequiredInt(medJson, "status");

                RefillResult completedMedication = new RefillResult();
                completedMedication.setMedicationId(medicationId);
                completedMedication.setMessageCode(messageCode);
                completedMedication.setStatus(status);

                // Refilled results are counted and passed to RefillSession, and only those update
                // the stored medication's last refill time.
                boolean refilled = !completedMedication.isFailed();
                if (refilled) {
                    refilledCount++;
                }

                // Matches by id with a linear search. A result whose id matches no ordered
                // medication is still kept, with no medication attached.
                for (Medication rx : medications) {
                    if (medicationId.equals(rx.getMedicationId())) {
                        if (refilled) {
                            rx.setLastRefilledMillis(refilledMillis);
                            RecordDao.saveMedication(db, rx);
                        }
                        completedMedication.setMedication(rx);
                        break;
                    }
                }

                completedMedications.add(completedMedication);
            } catch (JSONException ex) {
                Logger.getInstance().warn("RegisteredRefillRequest","Skipped completed medication: " + medicationId + " msg: " + ex.getMessage());
            }
        }

        if (CollectionUtils.isEmpty(completedMedications)) {
            Logger.getInstance().error("RegisteredRefillRequest","Unable to parse completed medications for : " + refillId);
            throw new ApiException("Medications missing in response");
        }

        Collections.sort(completedMedications, new RefillResult.RefillResultComparator());

        RefillSession.getInstance().init(appContext, refill, completedMedications, refilledCount);

        // The listener receives null on success; the results reach the app through RefillSession.
        return null;
    }
}
