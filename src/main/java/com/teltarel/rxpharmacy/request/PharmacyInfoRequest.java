/*
 * Fetches one pharmacy's configuration with a GET and, unless the response demands a newer app
 * build, rewrites that pharmacy's stored branding, features, per-location properties, locations
 * with their hours, and promotions. parseConfig drives the flow. The release check comes first and
 * returns true with nothing written. Otherwise the package, location and promotion savers each
 * delete old rows and insert fresh ones through PharmacyDao on one writable database. The pharmacy
 * row is saved and the three loaders are notified only after every saver has run. The Boolean
 * passed to the listener is true only for a forced update.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.DatabaseUpserter;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.db.loader.PromotionListLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.model.Promotion;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.OpeningHours;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyInfoRequest extends RxJsonRequest {

    private static final String TAG = "PharmacyInfoRequest";

    /**
     * Build number of this app; only a strictly larger forcedAndroidVersionCode from the server
     * forces an update.
     */
    private static final int ANDROID_VERSION_CODE = 20181211;

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        return parseConfig(response);
    }

    public PharmacyInfoRequest(Context context, String pharmacyId, RxJsonRequest.Listener<Boolean> listener) {
        // The pharmacy id becomes its own path segment after the service base URL, the API version
        // and "config". appendPath encodes it, so characters such as a slash stay inside that
        // segment.
        super(context, Request.Method.GET, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon().appendPath(context.getString(R.string.rx_api_version)).appendPath("config").appendPath(pharmacyId).build().toString(), listener);
    }

    protected Boolean parseConfig(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        // The id is read from the response rather than from the constructor argument, and it keys
        // every row written below.
        final String pharmacyId = JsonUtils.getRequiredString(json, "id");

        boolean updateRequired = isUpdateRequired(pharmacyId, json);
        // A forced update returns before the database is opened, so all stored data stays
        // untouched.
        if (updateRequired) {
            return updateRequired;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(appContext).getWritableDatabase();

        String pharmacyName = JsonUtils.getRequiredString(json, "name");

        Pharmacy pharmacy = new Pharmacy(pharmacyId);
        pharmacy.setPharmacyName(pharmacyName);

        // color and file must both be present, because getJSONObject throws and the JSONException
        // leaves parseConfig before anything has been written.
        JSONObject colorObj = json.getJSONObject("color");
        // A missing or malformed colour entry yields a null colour instead of failing; see
        // parseColor.
        pharmacy.setPrimaryColor(parseColor(pharmacyName, colorObj, "Primary"));
        pharmacy.setSecondaryColor(parseColor(pharmacyName, colorObj, "Secondary"));
        pharmacy.setFocusColor(parseColor(pharmacyName, colorObj, "Focus"));
        pharmacy.setTitleColor(parseColor(pharmacyName, colorObj, "Title"));

        JSONObject fileObj = json.getJSONObject("file");
        JSONObject logoObj = fileObj.getJSONObject("Logo");
        // Logo itself is required, but its publicURL may be absent, which leaves the logo URL
        // null.
        String logoUrl = JsonUtils.getStringOrDefault(logoObj, "publicURL", null);
        pharmacy.setLogoUrl(logoUrl);

        // savePackages lets a malformed package's JSONException end parseConfig, while
        // saveLocations and savePromotions catch their own parse errors and let the rest proceed.
        savePackages(db, pharmacyId, json);
        // DatabaseUpserter's lock first, then the transaction's connection, as upsert takes them.
        synchronized (DatabaseUpserter.class) {
            saveLocations(db, pharmacyId, json);
        }
        savePromotions(db, pharmacyId, json);

        // notify change last
        PharmacyDao.savePharmacyAndMarkUpdated(appContext, db, pharmacy);
        RxDataLoader.notifyRxDataChanged(appContext);
        LocationListLoader.notifyLocationListChanged(appContext);
        PromotionListLoader.notifyPromotionsChanged(appContext);

        // Always false here, because a true value has already been returned above.
        return updateRequired;
    }

    /**
     * Replaces every package-derived row for the pharmacy. Pharmacy properties, location
     * properties and features are deleted up front, then each known package writes its properties
     * and its feature. Unknown codes get null from buildPackage and write nothing.
     */
    private void savePackages(SQLiteDatabase db, String pharmacyId, JSONObject json) throws JSONException {
        JSONArray packagesJson = json.getJSONArray("package");

        PharmacyDao.deletePharmacyProperties(db, pharmacyId);
        PharmacyDao.deleteLocationProperties(db, pharmacyId);
        PharmacyDao.deleteFeatures(db, pharmacyId);

        boolean hasLocalAddr = false;

        // Holds the last LOCX package seen, whose icons the synthesized LOCAL_ADDR feature
        // borrows.
        Feature locationFeature = null;

        for (int i = 0; i < packagesJson.length(); i++) {
            JSONObject packageJson = packagesJson.getJSONObject(i);

            Feature feature = buildPackage(pharmacyId, packageJson);
            if (feature != null) {
                // Properties are saved only for packages with a known code, and before the feature
                // itself.
                saveProperties(db, pharmacyId, packageJson);
                PharmacyDao.saveFeature(db, feature);

                String code = feature.getCode();
                if ("LOCX".equals(code)) {
                    locationFeature = feature;
                } else if ("LOCAL_ADDR".equals(code)) {
                    hasLocalAddr = true;
                }
            }
        }

        // automatically add the local address feature if not present, reusing the location icons
        if (!hasLocalAddr) {
            Feature localAddrFeature = new Feature(pharmacyId, "LOCAL_ADDR");
            // Fixed position 65 among the server's seq values; the synthesized feature is visible
            // and never promoted.
            localAddrFeature.setSortOrder(65);
            localAddrFeature.setPromoted(false);
            localAddrFeature.setVisible(true);
            // Without a LOCX package the synthesized feature keeps null icon URLs.
            if (locationFeature != null) {
                localAddrFeature.setIconUrl(locationFeature.getIconUrl());
                localAddrFeature.setSelectedIconUrl(locationFeature.getSelectedIconUrl());
                localAddrFeature.setPromotedIconUrl(locationFeature.getPromotedIconUrl());
            }
            PharmacyDao.saveFeature(db, localAddrFeature);
        }
    }

    /**
     * Any failure, such as a missing release object or an unreadable code, is logged and treated
     * as no update needed.
     */
    private boolean isUpdateRequired(String pharmacyId, JSONObject json) {
        boolean updateRequired = false;

        try {
            JSONObject releaseObj = json.getJSONObject("release");

            Integer forcedVersionCode = JsonUtils.parseInteger(releaseObj, "forcedAndroidVersionCode", false);

            // Example: a forced code of 20181212 exceeds 20181211 and gives true, while 20181211
            // itself or a null result gives false.
            updateRequired = forcedVersionCode != null && ANDROID_VERSION_CODE < forcedVersionCode;

        } catch (Exception ex) {
            Logger.getInstance().verbose(TAG,"Unable to parse release for : " + pharmacyId);
        }

        return updateRequired;
    }

    /**
     * Parses locations one at a time. A JSONException in one entry logs its name, which is null if
     * the name itself failed, and skips only that entry.
     */
    private void saveLocations(SQLiteDatabase db, String pharmacyId, JSONObject json) {
        // One transaction, so that no reader sees the locations deleted and not yet saved again.
        db.beginTransaction();
        try {
            JSONArray locationsJson = json.getJSONArray("location");

            // Old locations are deleted lazily, just before the first entry that parsed
            // completely. A response whose entries all fail therefore keeps the previously stored
            // locations.
            boolean locationsRemoved = false;
            for (int i = 0; i < locationsJson.length(); i++) {
                String locationName = null;
                try {
                    JSONObject locationJson = locationsJson.getJSONObject(i);
                    locationName = JsonUtils.getRequiredString(locationJson, "name");
                    String locationId = JsonUtils.getRequiredString(locationJson, "id");

                    PharmacyLocation location = new PharmacyLocation(pharmacyId, locationId);

                    // This location's hours are replaced before its remaining fields are read,
                    // within the same transaction.
                    saveHours(db, locationId, locationJson);

                    location.setName(locationName);
                    location.setPhone(JsonUtils.getRequiredString(locationJson, "phone"));
                    location.setEmail(JsonUtils.getStringOrDefault(locationJson, "email", null));
                    location.setFax(JsonUtils.getStringOrDefault(locationJson, "fax", null));

                    // address
                    JSONObject addressesJson = locationJson.getJSONObject("address");
                    // Only the Main address is used; any other key under address is ignored.
                    JSONObject addressJson = addressesJson.getJSONObject("Main");

                    location.setAddressLine1(JsonUtils.getRequiredString(addressJson, "street1"));
                    location.setAddressLine2(JsonUtils.getStringOrDefault(addressJson, "street2", null));
                    location.setCity(JsonUtils.getRequiredString(addressJson, "city"));
                    location.setState(JsonUtils.getRequiredString(addressJson, "state"));
                    location.setZipCode(JsonUtils.getRequiredString(addressJson, "zip"));
                    location.setCountry(JsonUtils.getRequiredString(addressJson, "country"));
                    location.setLatitude(JsonUtils.getRequiredDouble(locationJson, "latitude"));
                    location.setLongitude(JsonUtils.getRequiredDouble(locationJson, "longitude"));
                    location.setTimeZoneId(JsonUtils.getRequiredString(locationJson, "timezone"));

                    if (!locationsRemoved) {
                        // clear out existing locations for this pharmacy
                        PharmacyDao.deleteLocations(db, pharmacyId);
                        locationsRemoved = true;
                    }

                    PharmacyDao.saveLocation(db, location);

                } catch (JSONException ex) {
                    Logger.getInstance().warn(TAG,"Skipped location: " + locationName + " msg: " + ex.getMessage());
                }
            }
            // Reached even when every entry was skipped, so whatever was written is committed.
            db.setTransactionSuccessful();
        } catch (JSONException ex) {
            // Only a missing or malformed location array lands here. The transaction is then not
            // marked successful and endTransaction rolls it back.
            Logger.getInstance().error(TAG,"Unable to parse locations for : " + pharmacyId);
        } finally {
            // Runs on every path, including a runtime exception from the DAO, which propagates
            // after the rollback.
            db.endTransaction();
        }
    }

    /**
     * Deletes this location's hours, then inserts one row per entry. A JSONException from any
     * entry propagates to saveLocations, which skips the location.
     */
    private void saveHours(SQLiteDatabase db, String locationId, JSONObject locationJson) throws JSONException {
        PharmacyDao.deleteHours(db, locationId);
        JSONArray hoursJson = locationJson.getJSONArray("hours");

        for (int i = 0; i < hoursJson.length(); i++) {
            JSONObject hourJson = hoursJson.getJSONObject(i);
            OpeningHours hour = new OpeningHours(locationId);

            hour.setDayOfWeek(JsonUtils.getRequiredInt(hourJson, "day"));
            hour.setOpenSeconds(CollectionUtils.toSeconds(
                    JsonUtils.getRequiredInt(hourJson, "startHH"),
                    JsonUtils.getRequiredInt(hourJson, "startMM")));
            hour.setCloseSeconds(CollectionUtils.toSeconds(
                    JsonUtils.getRequiredInt(hourJson, "endHH"),
                        JsonUtils.getRequiredInt(hourJson, "endMM")));

            PharmacyDao.insertHours(db, hour);
        }
    }

    /**
     * Deletes every stored promotion, not only this pharmacy's, then saves each entry. No
     * transaction wraps this, so a JSONException part way through leaves the earlier entries saved
     * and drops the rest.
     */
    private void savePromotions(SQLiteDatabase db, String pharmacyId, JSONObject json) {
        try {
            PharmacyDao.deleteAllPromotions(db);

            JSONArray promosJson = json.getJSONArray("promotion");

            for (int i = 0; i < promosJson.length(); i++) {
                JSONObject promoJson = promosJson.getJSONObject(i);

                // id is read with getString, so a missing id throws and ends the loop.
                String promoId = promoJson.getString("id");
                Promotion promotion = new Promotion(promoId, pharmacyId);

                String startDate = JsonUtils.getStringOrDefault(promoJson, "relevantDate", null);
                String expirationDate = JsonUtils.getStringOrDefault(promoJson, "expirationDate", null);

                // Either date may be null, whether it was absent or could not be parsed.
                Long startMillis = parseDate(pharmacyId, startDate);
                Long endMillis = parseDate(pharmacyId, expirationDate);

                promotion.setStartMillis(startMillis);
                promotion.setExpirationMillis(endMillis);

                JSONObject fileJson = promoJson.optJSONObject("file");
                if (fileJson != null) {
                    // The promotion icon comes from Icon, else from Logo, else it stays null.
                    JSONObject iconJson = fileJson.optJSONObject("Icon");
                    if (iconJson == null) {
                        // fall back to the logo
                        iconJson = fileJson.optJSONObject("Logo");
                    }
                    if (iconJson != null) {
                        promotion.setIconUrl(JsonUtils.getStringOrDefault(iconJson, "publicURL", null));
                    }
                }

                promotion.setDisplayHtml(JsonUtils.getStringOrDefault(promoJson, "displayHTML", null));

                // A missing statusId counts as active.
                promotion.setActive(isActive(promoJson));

                PharmacyDao.savePromotion(db, promotion);
            }
        } catch (JSONException ex) {
            Logger.getInstance().verbose(TAG,"Unable to parse promotions for : " + pharmacyId);
        }
    }

    /**
     * Reads a zone-less date-time as UTC and returns epoch milliseconds, or null for null, empty
     * or unparseable input. DateFormat.parse reads from the start of the text, so a trailing
     * suffix such as fractional seconds or a zone is ignored.
     */
    private Long parseDate(String pharmacyId, String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            return null;
        }

        try {
            // A new formatter is built per call because SimpleDateFormat keeps mutable parse
            // state.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            return sdf.parse(dateStr).getTime();
        } catch (ParseException ex) {
            Logger.getInstance().warn(TAG,"Unable to parse time for : " + pharmacyId + " time: " + dateStr);
            return null;
        }
    }

    /**
     * Splits one package's properties into two kinds. Entries without locationId feed a single
     * Coupon for the pharmacy, and the last non-empty couponUrl wins. Entries with a locationId
     * are merged per location. The coupon is saved even when no URL was found, then each
     * location's merged properties are saved once.
     */
    private void saveProperties(SQLiteDatabase db, String pharmacyId, JSONObject packageJson) throws JSONException {
        JSONArray propertiesJson = packageJson.getJSONArray("properties");

        Map<String, LocationProperties> locationPropertiesByLocationId = new HashMap<>();
        Coupon coupon = new Coupon(pharmacyId);
        for (int i = 0; i < propertiesJson.length(); i++) {
            JSONObject propertyJson = propertiesJson.getJSONObject(i);

            String locationId = JsonUtils.getStringOrDefault(propertyJson, "locationId", null);
            if (TextUtils.isEmpty(locationId)) {
                String couponUrl = JsonUtils.getStringOrDefault(propertyJson, "couponUrl", null);
                if (!TextUtils.isEmpty(couponUrl)) {
                    coupon.setCouponUrl(couponUrl);
                }
            } else {
                // Entries for the same location merge into one object: a later non-null value
                // overwrites an earlier one, and absent keys keep earlier values. Example:
                // {allowsMail:true} then {allowsMail:false, allowsPickup:true} gives mail false
                // and pickup true.
                LocationProperties locationProperties = locationPropertiesByLocationId.get(locationId);
                if (locationProperties == null) {
                    locationProperties = new LocationProperties(pharmacyId, locationId);
                }

                Boolean enableScanning = JsonUtils.getNullableBoolean(propertyJson, "enableScanning", null);
                if (enableScanning != null) {
                    locationProperties.setEnableScanning(enableScanning);
                }

                String scanMap = JsonUtils.getStringOrDefault(propertyJson, "scanMap", null);
                if (!TextUtils.isEmpty(scanMap)) {
                    locationProperties.setBarcodeScanMap(scanMap);
                }

                Boolean firstNameRequired = JsonUtils.getNullableBoolean(propertyJson, "firstnameRequired", null);
                if (firstNameRequired != null) {
                    locationProperties.setFirstNameRequired(firstNameRequired);
                }

                Boolean allowsDelivery = JsonUtils.getNullableBoolean(propertyJson, "allowsDeliveryOption", null);
                if (allowsDelivery != null) {
                    locationProperties.setAllowsDelivery(allowsDelivery);
                }

                Boolean allowsMail = JsonUtils.getNullableBoolean(propertyJson, "allowsMailOption", null);
                if (allowsMail != null) {
                    locationProperties.setAllowsMail(allowsMail);
                }

                Boolean allowsPickup = JsonUtils.getNullableBoolean(propertyJson, "allowsPickupOption", null);
                if (allowsPickup != null) {
                    locationProperties.setAllowsPickup(allowsPickup);
                }

                Boolean allowsComments = JsonUtils.getNullableBoolean(propertyJson, "allowsComments", null);
                if (allowsComments != null) {
                    locationProperties.setAllowsComments(allowsComments);
                }

                Integer commentCharLimit = JsonUtils.parseInteger(propertyJson, "commentCharLimit", false);
                if (commentCharLimit != null) {
                    locationProperties.setCommentCharLimit(commentCharLimit);
                }

                locationPropertiesByLocationId.put(locationId, locationProperties);
            }
        }

        PharmacyDao.savePharmacyProperties(db, coupon);
        for (LocationProperties location : locationPropertiesByLocationId.values()) {
            PharmacyDao.saveLocationProperties(db, location);
        }
    }

    /**
     * Returns null for unrecognised codes. For known codes, a missing code or file throws a
     * JSONException.
     */
    private Feature buildPackage(String pharmacyId, JSONObject packageJson) throws JSONException {
        String packageCode = packageJson.getString("code");

        // filter out unknown code features
        if (!isKnownPackageCode(packageCode)) {
            return null;
        }

        Feature feature = new Feature(pharmacyId, packageCode);

        JSONObject fileJson = packageJson.getJSONObject("file");

        // Promotion needs both a promotable code and promoted equal to 1, so a NEWS package with
        // promoted 1 stays unpromoted.
        boolean promotedFeature = isPromotableCode(packageCode) && packageJson.optInt("promoted", 0) == 1;
        // DISC and STNG are always visible; every other code follows statusId.
        boolean visible = isSystemCode(packageCode) || isActive(packageJson);
        // seq may be absent, which leaves the sort order null unless the code is STNG.
        Integer sortOrder = JsonUtils.getOptionalInteger(packageJson, "seq");

        String iconUrl = getIconUrl(fileJson, "Package Icon");
        String selectedIconUrl = getIconUrl(fileJson, "Package Active Icon");
        String promotedIconUrl = getIconUrl(fileJson, "Package Promoted Icon");

        if ("STNG".equals(packageCode)) {
            // make settings the LAST item
            sortOrder = Integer.MAX_VALUE;
        }

        feature.setSortOrder(sortOrder);
        feature.setPromoted(promotedFeature);
        feature.setVisible(visible);
        feature.setIconUrl(iconUrl);
        feature.setSelectedIconUrl(selectedIconUrl);
        feature.setPromotedIconUrl(promotedIconUrl);

        return feature;
    }

    /**
     * A missing or non-numeric statusId falls back to 1, so only an explicit other value such as 2
     * marks the entry inactive.
     */
    private boolean isActive(JSONObject json) {
        return json.optInt("statusId", 1) == 1;
    }

    /**
     * Codes outside this list are dropped. LOCAL_ADDR is listed, so a server-sent one is kept and
     * suppresses the synthesized feature.
     */
    private boolean isKnownPackageCode(String featureCode) {
        boolean known;

        switch (featureCode) {
            case "FILL":
            case "RGST":
            case "NEWS":
            case "LOCX":
            case "CUPN":
            case "PROF":
            case "MEDI":
            case "LOCAL_ADDR":
            case "STNG":
            case "DISC":
            case "RMDR":
                known = true;
                break;

            default:
                known = false;
                break;
        }

        return known;
    }

    private boolean isSystemCode(String featureCode) {
        boolean system;

        switch (featureCode) {
            case "DISC":
            case "STNG":
                system = true;
                break;

            default:
                system = false;
                break;
        }

        return system;
    }

    /**
     * Only these codes may be promoted, and only when the package also sets promoted to 1.
     */
    private boolean isPromotableCode(String featureCode) {
        boolean promotable;

        switch (featureCode) {
            case "FILL":
            case "LOCX":
            case "RMDR":
                promotable = true;
                break;

            default:
                promotable = false;
                break;
        }

        return promotable;
    }

    /**
     * A missing icon entry or missing publicURL yields null rather than an exception.
     */
    private String getIconUrl(JSONObject fileJson, String iconCode) {
        JSONObject iconJson = fileJson.optJSONObject(iconCode);
        if (iconJson == null) {
            return null;
        } else {
            return JsonUtils.getStringOrDefault(iconJson, "publicURL", null);
        }
    }

    /**
     * Scales alpha from a fraction to 0–255 by truncation, so 0.5 gives 127, and uses red, green
     * and blue as given. A missing colour type or channel is logged and returns null.
     */
    private Integer parseColor(String pharmacyName, JSONObject colorObj, String colorType) {
        Integer color = null;

        try {
            JSONObject argbJson = colorObj.getJSONObject(colorType);
            color = Color.argb((int) (255 * argbJson.getDouble("alpha")), argbJson.getInt("red"), argbJson.getInt("green"),  argbJson.getInt("blue"));
        } catch (JSONException ex) {
            Logger.getInstance().warn(TAG,"No " + colorType + " color for: " + pharmacyName + " msg: " + ex.getMessage());
        }

        return color;
    }
}
