/*
 * Keeps one process-wide Mixpanel tracker and a set of app-state flags. init must run first. It
 * stores the application context used for debug logging, seeds the install and registration flags
 * from DeviceInfo, and, only when the token resource is non-empty, creates the Mixpanel client,
 * registers app-wide super properties and identifies the device. setPharmacy and setUser add more
 * super properties, so later events carry the pharmacy and the sign-in status. Each log method
 * drops empty names, writes a debug-mode log line, and sends an event only when the client exists.
 */
package com.teltarel.rxpharmacy.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.DeviceUtils;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Created lazily by getInstance; the synchronized accessor makes concurrent first calls share
     * one object.
     */
    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }


    /**
     * Application context, so the singleton holds nothing tied to a single screen; null until
     * init, and passed to DeviceUtils.isDebugMode by every log method.
     */
    private Context context;
    /**
     * Stays null when the token resource is empty; every tracking method checks it before sending.
     */
    private MixpanelAPI mixpanel;

    private boolean trackingEnabled;
    private boolean signedIn;
    private boolean premium;
    private boolean recordingEnabled;
    private boolean pushEnabled;
    private boolean marketingOptIn;
    private boolean locationEnabled;

    /**
     * init seeds appInstallPending and registrationPending; the rest of this group keeps Java's
     * default false until a setter changes it.
     */
    private boolean fromBranchLink;
    private boolean appOpenPending;
    private boolean appInstallPending;
    private boolean registrationPending;
    private boolean pharmacySelected;


    /**
     * All flags start false and change only through the setters, setUser or init.
     */
    private Analytics() {
        trackingEnabled = false;

        signedIn = false;
        premium = false;

        recordingEnabled = false;
        pushEnabled = false;
        marketingOptIn = false;
        locationEnabled = false;
    }


    public void init(final Application application) {
        // Set before the token check, so debug logging still works when Mixpanel is not
        // configured.
        this.context = application.getApplicationContext();
        // A first run is an install still to be tracked; an install not yet registered with its
        // pharmacy is registered once a pharmacy is known.
        appInstallPending = DeviceInfo.getInstance().isFirstRun();
        registrationPending = !DeviceInfo.getInstance().isRegistered();
        final String token = application.getString(R.string.mixpanel_api_token);
        // An empty token leaves mixpanel null: later calls only reach the debug log, and no super
        // properties or identity are set.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        mixpanel = MixpanelAPI.getInstance(application, token);

        // Mixpanel attaches super properties to every later event, so each event carries these
        // build details.
        final Map<String,Object> superProps = new HashMap<>();
        superProps.put( "App Name", application.getString(R.string.app_name) );
        superProps.put( "App Package Name", "com.teltarel.a1543587138" );
        superProps.put( "App Build Flavor", "dynamic" );
        superProps.put( "App Build Type", "release" );
        superProps.put( "App Platform", "Android");
        superProps.put( "Mobile API Version", application.getString(R.string.rx_api_version) );
        superProps.put( "Platform", "Mobile" );
        // Stored as an int, unlike the string values above.
        superProps.put( "Android API Level", Build.VERSION.SDK_INT );
        mixpanel.registerSuperPropertiesMap(superProps);

        final String distinctId = DeviceInfo.getInstance().getDeviceId();
        // Without a device id the super properties above stay registered but identify is skipped;
        // the error goes through Logger, which uses the context from its own init.
        if (TextUtils.isEmpty(distinctId)) {
            Logger.getInstance().error( "Tracker", "Unable to set distinct id: " + distinctId );
            return;
        }
        // The same id is used for events and the people profile, so both link to this device.
        mixpanel.identify(distinctId);
        mixpanel.getPeople().identify(distinctId);
    }


    public void setPharmacy(final Pharmacy pharmacy) {
        // Nothing changes when tracking is off or the pharmacy or its id is missing, so pharmacy
        // properties from an earlier call stay on later events.
        if ( ( mixpanel == null ) || ( pharmacy == null ) ) return;

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        final Map<String,Object> superProps = new HashMap<>();
        // Registering the same keys again replaces the earlier pharmacy's values on later events.
        superProps.put("Pharmacy ID", pharmacyId);
        superProps.put("Pharmacy Name", pharmacy.getPharmacyName());
        mixpanel.registerSuperPropertiesMap(superProps);
    }


    public void setUser(final PharmacyAccount pharmacyAccount) {
        // Both flags are updated before the client check, so isSignedIn and isPremium are correct
        // even without Mixpanel.
        signedIn = CollectionUtils.isSignedIn( pharmacyAccount );
        // Premium means a non-null account with a verified email; a null account gives false.
        premium = ( pharmacyAccount != null ) && pharmacyAccount.isEmailVerified();

        if ( mixpanel == null ) return;
        final Map<String,Object> superProps = new HashMap<>();
        // Example: a signed-in account tags later events with User Status "Signed In", and a guest
        // account tags them with "Guest".
        superProps.put( "User Status", signedIn ? "Signed In" : "Guest" );
        mixpanel.registerSuperPropertiesMap(superProps);
    }


    public void logPageView(final String pageName) {
        if (TextUtils.isEmpty(pageName)) return;

        // The debug line is written even when mixpanel is null, which helps when checking tracking
        // without a token.
        if (DeviceUtils.isDebugMode(context)) {
            Log.w("Tracker", "logPageView: " + pageName);
        }

        if ( mixpanel == null ) return;
        final Map<String,Object> eventProps = new HashMap<>();
        eventProps.put("Page Name", pageName);
        mixpanel.trackMap("Page View", eventProps);
    }


    public void logPanelView(final String pageName, final String panelName) {
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(panelName)) return;

        if (DeviceUtils.isDebugMode(context)) {
            Log.w("Tracker", "logPanelView: " + pageName + " panelName: " + panelName);
        }

        if ( mixpanel == null ) return;
        final Map<String,Object> eventProps = new HashMap<>();
        eventProps.put( "Page Name", pageName );
        eventProps.put( "Panel Name", panelName );
        mixpanel.trackMap("Panel View", eventProps);
    }


    public void logUserEvent( final String componentName, final String actionName, final String actionType ) {
        // Passes null props; the callee then creates a fresh map before adding the fixed keys.
        logUserEventWithParams(componentName, actionName, actionType, null );
    }

    public void logUserEventWithParams( final String componentName,
                                        final String actionName,
                                        final String actionType,
                                        HashMap<String, Object> eventProps) {
        if ( TextUtils.isEmpty(componentName)
                || TextUtils.isEmpty(actionName)
                || TextUtils.isEmpty(actionType) ) return;

        // The debug text is built before the fixed keys are added, so it lists only the caller's
        // params; for example, {qty=2} logs the action line followed by " - params:\nqty : 2\n".
        if ( DeviceUtils.isDebugMode(context) ) {
            String params = "";
            if (eventProps != null) {
                for (Map.Entry<String,Object> param : eventProps.entrySet()) {
                    params += param.getKey() + " : " + param.getValue() + "\n";
                }
            }
            String msg = "logUserEvent: " + componentName + " name: " + actionName + " " + actionType;
            msg = !TextUtils.isEmpty(params) ? msg + " - params:\n" + params : msg;
            Log.w("Tracker", msg);
        }

        if ( mixpanel == null ) return;
        // A map supplied by the caller is written into directly, so the caller sees Component
        // Name, Action and Action Type in it afterward, and reusing the map overwrites them.
        if (eventProps == null) {
            eventProps = new HashMap<>();
        }
        eventProps.put( "Component Name", componentName );
        eventProps.put( "Action", actionName );
        eventProps.put( "Action Type", actionType );
        mixpanel.trackMap("User Action", eventProps);
    }


    public void logSystemEvent( final String actionName ) {
        // Passes null props, which are handed to trackMap unchanged.
        logSystemEventWithParams( actionName, null);
    }

    public void logSystemEventWithParams( final String actionName, Map<String,Object> eventProps) {
        if (TextUtils.isEmpty(actionName)) return;

        if (DeviceUtils.isDebugMode(context)) {
            String params = "";
            if (eventProps != null) {
                for (Map.Entry<String,Object> param : eventProps.entrySet()) {
                    params += param.getKey() + " : " + param.getValue() + "\n";
                }
            }
            String msg = "logSystemEvent: " + actionName;
            msg = !TextUtils.isEmpty(params) ? msg + " - params:\n" + params : msg;
            Log.w("Tracker", msg);
        }

        if ( mixpanel == null ) return;
        // The action name itself becomes the event name, unlike user events, which are always sent
        // as "User Action"; no fixed keys are added.
        mixpanel.trackMap( actionName, eventProps );
    }


    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public void setMarketingOptIn(boolean marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public boolean isFromBranchLink() {
        return fromBranchLink;
    }

    public void setFromBranchLink(boolean fromBranchLink) {
        this.fromBranchLink = fromBranchLink;
    }

    public boolean isAppOpenPending() {
        return appOpenPending;
    }

    public void setAppOpenPending(boolean appOpenPending) {
        this.appOpenPending = appOpenPending;
    }

    public boolean isAppInstallPending() {
        return appInstallPending;
    }

    public void setAppInstallPending(boolean appInstallPending) {
        this.appInstallPending = appInstallPending;
    }

    public boolean isRegistrationPending() {
        return registrationPending;
    }

    public void setRegistrationPending(boolean registrationPending) {
        this.registrationPending = registrationPending;
    }

    public void setPharmacySelected(boolean pharmacySelected) {
        this.pharmacySelected = pharmacySelected;
    }

}
