package com.teltarel.rxpharmacy.request;

import com.teltarel.rxpharmacy.analytics.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for handling data from Json requests.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Attempts to parse a String from the JSONObject for the given key.  If the key does not exist
     * a JSONException is thrown.
     *
     * @param obj The JSONObject to parse.
     * @param key The key to lookup.
     * @return The value.
     * @throws JSONException if the value cannot be found or is null.
     */
    public static String getRequiredString(JSONObject obj, String key) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so both are
        // rejected the same way.
        if (obj.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        } else {
            return obj.getString(key);
        }
    }

    /**
     * Returns a String for the given key if available, or the provided default if unavailable.
     *
     * @param obj        The JSONObject to parse.
     * @param key        The key to lookup.
     * @param defaultVal The default value to use if one cannot be found.
     * @return The value or default.
     */
    public static String getStringOrDefault(JSONObject obj, String key, String defaultVal) {
        // Missing and explicit null both yield the default rather than the text "null".
        if (obj.isNull(key)) {
            return defaultVal;
        }
        return obj.optString(key, defaultVal);
    }

    /**
     * Returns an optional String for the given key if available, or an empty String if unavailable.
     *
     * @param obj        The JSONObject to parse.
     * @param key        The key to lookup.
     * @return The value or default.
     */
    public static String getOptionalString(JSONObject obj, String key) {
        // Missing or null keys give an empty string, never null, so callers can test with isEmpty.
        if (obj.isNull(key)) {
            return "";
        }
        return obj.optString(key);
    }

    public static boolean getRequiredBoolean(JSONObject obj, String key) throws JSONException {
        if (obj.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return obj.getBoolean(key);
    }

    public static boolean getBooleanOrDefault(JSONObject obj, String key, boolean defaultValue) {
        if (obj.isNull(key)) {
            return defaultValue;
        }
        return obj.optBoolean(key, defaultValue);
    }

    /**
     * The value is read as a number: 1 is true, any other integer is false, and -1 or a
     * non-numeric value falls back to the default. A JSON true or false is not a number here, so
     * it also yields the default.
     */
    public static Boolean getNullableBoolean(JSONObject obj, String key, Boolean defaultValue) {
        if (obj.isNull(key)) {
            return defaultValue;
        }
        int value = obj.optInt(key, -1);
        if (value == -1) {
            return defaultValue;
        } else {
            return value == 1;
        }
    }

    public static double getRequiredDouble(JSONObject obj, String key) throws JSONException {
        if (obj.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return obj.getDouble(key);
    }

    /**
     * Returns null both for a missing key and for a value that cannot be read as a double, so
     * callers cannot tell the two apart.
     */
    public static Double getOptionalDouble(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return null;
        }
        Double value = null;
        try {
            value = obj.getDouble(key);
        } catch (JSONException ignored) {
        }
        return value;
    }

    public static Integer getOptionalInteger(JSONObject obj, String key) {
        return parseInteger(obj, key, true);
    }

    /**
     * Returns null for missing, null or unparsable values; logError only controls whether the
     * unparsable case is logged.
     */
    public static Integer parseInteger(JSONObject obj, String key, boolean logError) {
        if (obj.isNull(key)) {
            return null;
        }
        Integer value = null;
        try {
            value = obj.getInt(key);
        } catch (JSONException ignored) {
            if (logError) {
                Logger.getInstance().error(TAG, "Unable to parse " + key);
            }
        }
        return value;
    }

    public static int getRequiredInt(JSONObject obj, String key) throws JSONException {
        if (obj.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return obj.getInt(key);
    }
}
