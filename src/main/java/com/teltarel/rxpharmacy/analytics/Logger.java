/*
 * Routes app log messages by build mode: in debug mode they go to Android's log at the matching
 * priority, and otherwise they are queued as LogRequests to the server. init must run before
 * logging so that a context exists for the debug check and the request. All four public level
 * methods funnel into log. The class also keeps the current pharmacy's id and name and copies the
 * non-empty ones onto Sentry's stored client as extras.
 */
package com.teltarel.rxpharmacy.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.common.DeviceUtils;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.request.LogRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import io.sentry.Sentry;
import io.sentry.SentryClient;

public class Logger {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static Logger instance;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }


    /**
     * Application context from init, used both for the debug-mode check and to build and queue
     * requests.
     */
    private Context context;
    /**
     * Updated only by setPharmacy; null before the first call and after a null pharmacy.
     */
    private String pharmacyId;
    private String pharmacyName;

    private Logger() {
        // no-op
    }

    public void init(Application application) {
        this.context = application.getApplicationContext();
    }


    /**
     * Logs locally in debug mode, otherwise sends the message to the server.
     * Levels: 0 = verbose, 1 = warn, 2 = error, 3 = wtf.
     */
    private void log(final int level, String source, String message) {
        // Each message takes exactly one path, the local log or the server, never both.
        if (DeviceUtils.isDebugMode(context)) {
            // There is no default branch, so a level outside 0 to 3 writes nothing locally; the
            // four public methods pass only 0 to 3.
            switch (level) {
                case 0 : {
                    Log.v(source, message);
                    break;
                }
                case 1 : {
                    Log.w(source, message);
                    break;
                }
                case 2 : {
                    Log.e(source, message);
                    break;
                }
                case 3 : {
                    Log.wtf(source, message);
                    break;
                }
            }
        } else {
            // The source is folded into the text because the request carries only level and
            // message: error("Tracker", "x") sends level 2 with "Tracker: x".
            message = source + ": " + message;

            // send to server
            LogRequest request = new LogRequest(context, level, message,
                    new RxJsonRequest.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            // no-op
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // no-op
                        }
                    });
            // Both listener callbacks do nothing, so a failed send is dropped with no retry and no
            // local fallback.
            RequestManager.getInstance().addToRequestQueue(context, request);
        }
    }


    public void wtf(String source, String message) {
        log(3, source, message );
    }


    public void error(String source, String message) {
        log(2, source, message );
    }


    public void warn(String source, String message) {
        log(1, source, message );
    }


    public void verbose(String source, String message) {
        log(0, source, message );
    }


    /**
     * Stores the current pharmacy and adds its id and name as custom keys. Should be called whenever pharmacy is updated
     */
    public void setPharmacy(final Pharmacy pharmacy) {
        // A null pharmacy clears both stored values, so the getters then return null.
        if (pharmacy != null) {
            this.pharmacyId = pharmacy.getPharmacyId();
            this.pharmacyName = pharmacy.getPharmacyName();
        } else {
            this.pharmacyId = null;
            this.pharmacyName = null;
        }

        SentryClient client = Sentry.getStoredClient();
        // Empty values are skipped, so nothing is passed to client for them, and values set by an
        // earlier call are not overwritten here.
        if (!TextUtils.isEmpty(pharmacyId)) client.addExtra("Pharmacy Id", pharmacyId);
        if (!TextUtils.isEmpty(pharmacyName)) client.addExtra("Pharmacy Name", pharmacyName);
    }


    /**
     * Value from the latest setPharmacy call; null before any call.
     */
    public String getPharmacyId() {
        return pharmacyId;
    }


    public String getPharmacyName() {
        return pharmacyName;
    }

}
