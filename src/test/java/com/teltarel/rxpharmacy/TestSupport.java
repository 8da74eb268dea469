package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.HipaaConsentInfo;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.AcceptHipaaRequest;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.CreateMedicationRequest;
import com.teltarel.rxpharmacy.request.CreateProfileRequest;
import com.teltarel.rxpharmacy.request.ApiError;
import com.teltarel.rxpharmacy.request.ApiErrorListener;
import com.teltarel.rxpharmacy.request.HipaaConsentRequest;
import com.teltarel.rxpharmacy.request.NamedRequestCallback;
import com.teltarel.rxpharmacy.request.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.SignUpRequest;
import com.teltarel.rxpharmacy.request.VerifyCodeRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PharmacyStandIn;

/**
 * Shared test helpers: the server stand-in, waiting for the main looper, and a stored pharmacy and
 * account. The stand-in and the app's singletons (database helper, request queue, sessions) last for
 * the whole JVM, so data carries over between tests of one run.
 */
public final class TestSupport {
    /** The seed pharmacy (stubs/seed.json). */
    public static final String PHARMACY_ID = "pharmacy-1";
    /** Password of the accounts made by {@link #signUp()}; it meets the sign-up rules. */
    public static final String PASSWORD = "Secret#123";

    /**
     * Set by the first standIn() call and kept for the JVM.
     */
    private static PharmacyStandIn standIn;
    /**
     * Counts sign-ups in this JVM; part of each new email address.
     */
    private static int accounts;
    /**
     * Screens from open(), destroyed and cleared by closeScreens().
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private TestSupport() {
    }

    /** Ann Lee's profile at the location, created on the stand-in for the account and stored. */
    public static Profile createProfile(PharmacyAccount account, String deliveryType, String locationId) {
        Profile profile = new Profile(account.getAccountId());
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setDateOfBirth("1980-04-02");
        profile.setDefaultDeliveryType(deliveryType);
        profile.setDefaultLocationId(locationId);
        Result<Void> created = new Result<>();
        sendOk(new CreateProfileRequest(app(), account, profile, null, created), created);
        return profile;
    }

    /** A medication of the profile, created on the stand-in and stored. */
    public static Medication createMedication(PharmacyAccount account, Profile profile, String rxNumber, String rxName) {
        Medication medication = new Medication(account.getAccountId());
        medication.setProfileId(profile.getProfileId());
        medication.setRxNumber(rxNumber);
        medication.setRxName(rxName);
        Result<Void> created = new Result<>();
        sendOk(new CreateMedicationRequest(app(), account, medication, created), created);
        return medication;
    }

    /** Opens a screen; {@link #closeScreens} destroys it, so no reload of it runs into the next test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    public static void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Runs pause, stop and destroy in lifecycle order, so each screen's own teardown
            // callbacks run.
            controller.pause().stop().destroy();
        }
        opened.clear();
        // Destroyed screens can still have loader reads in flight; waiting here keeps them out of
        // the next test.
        awaitLoaders();
    }

    /**
     * Waits until no loader reads in the background any more: a read that outlives its test fails
     * the next one, whose environment is not set up yet.
     */
    public static void awaitLoaders() {
        ThreadPoolExecutor executor;
        try {
            // Support loaders run on this private static pool, read by reflection; if the class or
            // field is absent the test fails with an AssertionError.
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            executor = (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both counts must be zero: a pool with no active thread can still hold queued reads.
        idleUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /** The stand-in, started once per JVM on 18080 from stubs/seed.json. */
    public static synchronized PharmacyStandIn standIn() {
        // A failed start throws and leaves the field null, so the next call tries again.
        if (standIn == null) {
            try {
                standIn = PharmacyStandIn.start(PharmacyStandIn.DEFAULT_PORT, Paths.get(PharmacyStandIn.DEFAULT_SEED));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return standIn;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase db() {
        return RxDatabaseHelper.getInstance(app()).getWritableDatabase();
    }

    /**
     * Empties every table: the database helper, and so the database, lives as long as the JVM. It
     * first waits for the tasks that the app's start queued on AsyncTask's serial executor
     * (ForceUpdateTask marks a pharmacy it read before the clear), so that none writes after it.
     */
    public static void clearDatabase() {
        // The serial executor runs one task at a time in order, so this countdown runs only after
        // every task queued before it.
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        try {
            // The await result is not checked: after 15 s the clear goes ahead anyway.
            started.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Lists the app's tables; SQLite's own tables and android_metadata are kept.
        Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        while (c.moveToNext()) {
            // Rows are deleted but tables stay, so the schema and its version survive.
            db().delete(c.getString(0), null, null);
        }
        c.close();
    }

    /** Idles the main looper until the condition holds; fails after about 15 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle() runs only what is due at the current looper time; it does not advance the
            // clock to delayed posts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds never fails, even past the
            // deadline.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                // Short real pause so network and background threads can make progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A listener that records what its request delivered. */
    public static class Result<T> implements RxJsonRequest.Listener<T>, ApiErrorListener<T> {
        /**
         * Set by whichever callback comes first; a later callback overwrites the fields it sets.
         */
        public boolean done;
        public T response;
        public VolleyError error;
        public ApiError apiError;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onError(ApiError error) {
            apiError = error;
            done = true;
        }

        /**
         * True when either kind of error arrived.
         */
        public boolean failed() {
            return error != null || apiError != null;
        }
    }

    /** Queues the request (starting the stand-in) and idles until its listener was called. */
    public static <T> Result<T> send(Request<?> request, Result<T> result) {
        // Ensures the request has a server to reach.
        standIn();
        RequestManager.getInstance().addToRequestQueue(app(), request);
        // Any of the three callbacks ends the wait; a request that calls none fails after about 15
        // s.
        idleUntil(() -> result.done);
        return result;
    }

    /** Like {@link #send}, failing the test when the request fails. */
    public static <T> T sendOk(Request<?> request, Result<T> result) {
        send(request, result);
        // The message shows the VolleyError when there is one, otherwise the ApiError.
        assertNull("request failed", result.error != null ? result.error : result.apiError);
        return result.response;
    }

    /** Fetches and stores the seed pharmacy's config (what MainActivity does on start). */
    public static void loadPharmacy() {
        Result<Boolean> result = new Result<>();
        sendOk(new PharmacyInfoRequest(app(), PHARMACY_ID, result), result);
    }

    /** Signs up a new account with a unique email address; it is stored, unverified. */
    public static PharmacyAccount signUp() {
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        Result<Void> result = new Result<>();
        sendOk(new SignUpRequest(app(), PHARMACY_ID, email, PASSWORD, null,
                new NamedRequestCallback<Void>("SignUpRequest", result)), result);
        // Read back from the database, so the result is the account as the request stored it.
        return RecordDao.getAccount(db());
    }

    /** A new account, signed up, verified with the mailed code, HIPAA consent accepted, and stored. */
    public static PharmacyAccount signedInAccount() {
        PharmacyAccount account = signUp();
        Result<Void> verified = new Result<>();
        sendOk(new VerifyCodeRequest(app(), account, standIn().lastVerificationCode(account.getEmail()), verified), verified);
        Result<HipaaConsentInfo> consent = new Result<>();
        sendOk(new HipaaConsentRequest(app(), account, consent), consent);
        Result<Void> accepted = new Result<>();
        sendOk(new AcceptHipaaRequest(app(), account, consent.response.getConsentIdentifier(), accepted), accepted);
        Result<Void> linked = new Result<>();
        sendOk(new AccountLinkRequest(app(), account, linked), linked);
        // Read again after all steps, so the returned account holds what they stored.
        return RecordDao.getAccount(db());
    }

    /** True when a TextView in the activity's window shows the string (a label, a snackbar). */
    public static boolean shows(android.app.Activity activity, int stringRes) {
        return shows(activity.getWindow().getDecorView(), activity.getString(stringRes));
    }

    public static boolean shows(android.view.View view, String text) {
        // Whole text must match exactly; hidden views are searched too.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
