/*
 * Submits a refill with no account object: the order's profile, items, location, delivery type,
 * email, comment and, for shippable delivery, address go into a POST body for the versioned refill
 * path, scoped by pharmacy id. The reply lists one result per item. parseRefillResponse turns
 * these into RefillResult records, counts the ones not failed, sorts them and stores them with the
 * order in the GuestRefillSession instance. The listener receives the server's submitted refill
 * identifier, and optional fields are left out of the body when empty rather than sent blank.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a refill as a guest
 */
public class GuestRefillRequest extends PharmacyRequest {

    /**
     * Guest refill data.
     */
    private GuestRefillOrder refill;

    public GuestRefillRequest(Context c, String pharmacyId, GuestRefillOrder refill,
                              RxJsonRequest.Listener<String> callback) {
        super(c,
                Request.Method.POST,
                Uri.parse(c.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(c.getString(R.string.rx_api_version))
                        .appendPath("refill")
                        .build().toString(),
                pharmacyId,
                callback);

        this.refill = refill;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null or incomplete order produces no body; GuestRefillOrder decides what counts as
        // complete.
        if(refill == null || !refill.isComplete()) return null;

        JSONObject body = new JSONObject();
        // A new random identifier is made each time the body is built, so building twice sends
        // different ids.
        String refillId = UUID.randomUUID().toString();
        body.put("refillIdentifier", refillId);

        //Overwritten profile details
        Profile p = refill.getProfile();
        String first = p.getFirstName();
        String last = p.getLastName();
        String dob = p.getDateOfBirth();
        // Patient details are sent only as a set: if any of first name, last name or date of birth
        // is empty, the whole patient object is omitted.
        if(!TextUtils.isEmpty(first) && !TextUtils.isEmpty(last) && !TextUtils.isEmpty(dob)) {
            JSONObject patient = new JSONObject();
            patient.put("firstName", first);
            patient.put("lastName", last);
            patient.put("dateOfBirth", dob);
            body.put("patient", patient);
        }

        //Refill items - identifier, rx number and name
        JSONArray items = new JSONArray();
        for(Medication rx : refill.getItems()) {
            JSONObject item = new JSONObject();
            // The medication id doubles as the item identifier, and each reply item's
            // refillItemIdentifier is stored back as the medication id of its result.
            item.put("refillItemIdentifier", rx.getMedicationId());
            item.put("rxNumber", rx.getRxNumber());
            item.put("rxName", rx.getRxName());
            items.put(item);
        }
        body.put("refillItems", items);

        //Location identifier
        String locationId = refill.getLocation().getLocationId();
        if(!TextUtils.isEmpty(locationId)) {
            body.put("locationIdentifier", locationId);
        }

        //Adding the specified delivery type by name
        Integer deliveryType = refill.getDeliveryType();
        // The numeric delivery type is sent by display name; a type with no name leaves the field
        // out.
        String deliveryStr = DeliveryType.toDisplayName(deliveryType);
        if(!TextUtils.isEmpty(deliveryStr)) {
            body.put("deliveryType", deliveryStr);
        }

        //Adding the contact email
        String email = refill.getEmail();
        if(!TextUtils.isEmpty(email)) {
            body.put("emailAddress", email);
        }

        //Adding the optional comment
        String comment = refill.getComment();
        if(!TextUtils.isEmpty(comment)) {
            body.put("comment", comment);
        }

        //The address - if any
        boolean mailNeedsAddress = DeliveryType.isShippable(deliveryType);
        Address shipTo = refill.getAddress();
        // The address goes in only for a shippable type with an address present, so a
        // non-shippable type with an address set sends none; empty lines are skipped one by one,
        // so an address with every line empty is sent as an empty object.
        if(mailNeedsAddress && shipTo != null) {
            JSONObject address = new JSONObject();

            String addrLine1 = shipTo.getAddressLine1();
            if(!TextUtils.isEmpty(addrLine1)) {
                address.put("address1", addrLine1);
            }
            String addrLine2 = shipTo.getAddressLine2();
            if(!TextUtils.isEmpty(addrLine2)) {
                address.put("address2", addrLine2);
            }
            String city = shipTo.getCity();
            if(!TextUtils.isEmpty(city)) {
                address.put("city", city);
            }
            String state = shipTo.getState();
            if(!TextUtils.isEmpty(state)) {
                address.put("state", state);
            }
            String postalCode = shipTo.getZipCode();
            if(!TextUtils.isEmpty(postalCode)) {
                address.put("postalCode", postalCode);
            }

            body.put("address", address);
        }

        return body;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        return parseRefillResponse(response);
    }

    /**
     * Parses the result of each refill item, caches them with the refill and returns the
     * submitted refill id
     */
    protected String parseRefillResponse(String response) throws ApiException, JSONException {
        // An empty reply is rejected before any JSON parsing.
        if(TextUtils.isEmpty(response)) throw new ApiException("Refill confirmation missing");
        // The order must still have items, since it is stored alongside the results.
        if(CollectionUtils.isEmpty(refill.getItems())) throw new ApiException("Medications missing from refill data");

        //Parse each returned item and stick it in its own record
        int refilledCount = 0;
        ArrayList<RefillResult> completedItems = new ArrayList<>();
        JSONObject json = new JSONObject(response);
        // refillItems is required: a missing array throws JSONException for the whole parse,
        // unlike the per-item errors caught below.
        JSONArray resultItems = json.getJSONArray("refillItems");

        //The id of the submitted refill is returned to the caller
        String refillId = JsonUtils.getRequiredString(json, "submittedRefillIdentifier");
        if(TextUtils.isEmpty(refillId)) throw new ApiException("No submitted refill id");

        // Each item is parsed on its own, and a JSONException logs it and moves on; the logged id
        // is null if the identifier itself was unreadable. Example: three items, one malformed and
        // one failed, give two results and a refilledCount of 1.
        for(int position=0; position<resultItems.length(); position++) {
            String medicationId = null;
            try {
                //Get the data
                JSONObject medication = resultItems.getJSONObject(position);
                medicationId = JsonUtils.getRequiredString(medication, "refillItemIdentifier");
                int messageCode = JsonUtils.getRequiredInt(medication, "messageCode");
                int refillStatus = JsonUtils.getRequiredInt(medication, "status");

                RefillResult completed = new RefillResult();
                completed.setMedicationId(medicationId);
                completed.setMessageCode(messageCode);
                completed.setStatus(refillStatus);

                // Counts items that did not fail so the session can report them.
                if(!completed.isFailed()) refilledCount++;
                completedItems.add(completed);

            } catch (JSONException e) {
                Logger.getInstance().warn("GuestRefillRequest",
                        "Skipped guest completed medication: "+medicationId+" msg: "+e.getMessage());
            }
        }

        // If no item could be read, including when the array is empty, the call fails instead of
        // storing an order with no results.
        if(CollectionUtils.isEmpty(completedItems)) {
            Logger.getInstance().error("GuestRefillRequest",
                    "Unable to parse guest completed medications for : "+pharmacyId);
            throw new ApiException("Medications missing in response");
        }

        //Sort what we found and cache it with the unique identifier
        Collections.sort(completedItems, new RefillResult.RefillResultComparator());
        // The results are now in RefillResultComparator order, not the reply's; the pharmacy id is
        // copied onto the order so the stored order carries it.
        refill.setPharmacyId(pharmacyId);

        //Local storage of the data for later use
        GuestRefillSession.getInstance().setOrderWithItems(appContext, refill, completedItems, refilledCount);
        // The session now holds the order, sorted results and not-failed count; the server's id,
        // not the generated UUID, goes to the listener.
        return refillId;
    }
}
