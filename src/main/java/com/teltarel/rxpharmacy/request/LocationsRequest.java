/*
 * Fetches the pharmacy locations for a postal code from the web service and turns the JSON array
 * reply into a list of pharmacy and location pairs. RxJsonRequest hands the reply text to
 * parseResponse, which passes it to parseLocations. Each array element becomes one RecordPair
 * whose first value is a Pharmacy and whose second is a PharmacyLocation. An element that lacks a
 * required field is logged and dropped, and the other elements still load.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.RecordPair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsRequest extends RxJsonRequest<ArrayList<RecordPair>> {
    /**
     * The URL is base URL, then API version, then "locations", with the postal code as a query
     * parameter; for a postal code of 12345 the address ends in "/locations?postalCode=12345".
     */
    public LocationsRequest(Context context, String postalCode, Listener<ArrayList<RecordPair>> listener) {
        super(context, Request.Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("locations")
                        .appendQueryParameter("postalCode", postalCode).build().toString(),
                listener);
    }

    @Override
    protected boolean isCacheEnabled() {
        // Returning true makes the base constructor create a cache token, which is applied to
        // replies whose own cache headers give a ttl of zero or less.
        return true;
    }

    @Override
    protected ArrayList<RecordPair> parseResponse(String response) throws JSONException {
        return parseLocations(response);
    }

    protected ArrayList<RecordPair> parseLocations(String response) throws JSONException {
        ArrayList<RecordPair> locationList = new ArrayList<>();

        // The reply must be a top-level JSON array. Otherwise this throws outside the per-element
        // try, and the base class turns the error into a ParseError.
        JSONArray locationsArray = new JSONArray(response);
        for(int i = 0; i < locationsArray.length(); i++) {
            // These are declared outside the try so the catch can name the element it skipped;
            // they stay null if the failure comes before they are read.
            String name = null;
            String pharmacyId = null;
            try {
                JSONObject jObj = locationsArray.getJSONObject(i);
                RecordPair recordPair = new RecordPair();
                Pharmacy pharmacy = new Pharmacy();

                name = JsonUtils.getRequiredString(jObj, "name");
                pharmacyId = JsonUtils.getRequiredString(jObj, "pharmacyId");
                // The "identifier" value serves as both the location's id and the pharmacy's
                // default location id.
                String locationId = JsonUtils.getRequiredString(jObj, "identifier");
                PharmacyLocation location = new PharmacyLocation(pharmacyId, locationId);

                pharmacy.setPharmacyId(pharmacyId);
                pharmacy.setPharmacyName(JsonUtils.getRequiredString(jObj, "pharmacy"));
                pharmacy.setDefaultLocationId(locationId);

                location.setLocationId(locationId);
                location.setName(name);
                location.setPhone(JsonUtils.getRequiredString(jObj, "phone"));
                location.setEmail(JsonUtils.getRequiredString(jObj, "email"));
                location.setFax(JsonUtils.getRequiredString(jObj, "fax"));

                // Address is broken into parts
                location.setAddressLine1(JsonUtils.getRequiredString(jObj, "address1"));
                // address2 and country may be absent: a missing or null value becomes an empty
                // string, not an error.
                location.setAddressLine2(JsonUtils.getOptionalString(jObj, "address2"));
                location.setCity(JsonUtils.getRequiredString(jObj, "city"));
                location.setState(JsonUtils.getRequiredString(jObj, "state"));
                location.setZipCode(JsonUtils.getRequiredString(jObj, "postalCode"));
                location.setCountry(JsonUtils.getOptionalString(jObj, "country"));

                // A missing, null or non-numeric value gives null here, so an element is never
                // dropped because of coordinates or distance.
                Double distance = JsonUtils.getOptionalDouble(jObj, "distance");
                Double lat = JsonUtils.getOptionalDouble(jObj, "latitude");
                Double lng = JsonUtils.getOptionalDouble(jObj, "longitude");
                String timeZoneId = JsonUtils.getOptionalString(jObj, "timeZone");
                location.setDistance(distance);
                location.setLatitude(lat);
                location.setLongitude(lng);
                location.setTimeZoneId(timeZoneId);

                // Because of the else-if, an element with neither coordinate logs only the
                // latitude warning.
                if (lat == null) {
                    Logger.getInstance().warn("LocationsRequest", "Latitude missing for " + name + " pharmacyId: " + pharmacyId);
                } else if (lng == null) {
                    Logger.getInstance().warn("LocationsRequest", "Longitude missing for " + name + " pharmacyId: " + pharmacyId);
                }
                // TextUtils.isEmpty also catches the empty string that getOptionalString returns
                // for a missing time zone.
                if (TextUtils.isEmpty(timeZoneId)) {
                    Logger.getInstance().warn("LocationsRequest", "Time zone missing for " + name + " pharmacyId: " + pharmacyId);
                }

                recordPair.setSecond(location);
                recordPair.setFirst(pharmacy);
                // The pair is added only after every required field has been read, so a failure
                // part way through adds nothing to the list.
                locationList.add(recordPair);
            } catch (JSONException jex) {
                Logger.getInstance().error("LocationsRequest", "Skipped location: " + name + " pharmacyId: " + pharmacyId + " msg: " + jex.getMessage());
            }
        }

        // The list is empty if the array was empty or every element was skipped.
        return locationList;
    }
}
