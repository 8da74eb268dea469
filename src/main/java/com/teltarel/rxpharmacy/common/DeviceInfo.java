/*
 * Singleton holding the install's random UUID and a registered flag, both read by init from
 * private shared preferences. init must run first; before that the getters return null or false.
 * When no id is stored, init generates one, saves it and reports a first run. markRegistered sets
 * the flag both in memory and in preferences.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install id, made on the first run and kept in shared preferences, and whether this install
 * has been registered with the pharmacy.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private String deviceId;
    private boolean firstRun;
    private boolean registered;

    public void init(Context context) {
        SharedPreferences prefs = getPreferences(context);
        deviceId = prefs.getString("DeviceId", null);
        // Only an init that finds no stored id sets this to true, and a second init in the same
        // process would reset it to false.
        firstRun = (deviceId == null);
        if (firstRun) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("DeviceId", deviceId).apply();
        }
        registered = prefs.getBoolean("Registered", false);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void markRegistered(Context context) {
        registered = true;
        getPreferences(context).edit().putBoolean("Registered", true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("rxpharmacy.common.DeviceInfo", Context.MODE_PRIVATE);
    }
}
