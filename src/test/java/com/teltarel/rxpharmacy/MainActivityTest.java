package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.landing.LogoLoader;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.NavTo;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.search.SearchActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;


/**
 * Each test sets up the database state it needs itself, so the tests do not depend on their order.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void awaitLoaders() {
        // Drains pending loaders so none of them runs into the next test's database.
        TestSupport.awaitLoaders();
    }

    // A new user (nothing stored, no link) is sent to the pharmacy search.
    @Test
    public void newUserIsSentToPharmacySearch() throws Exception {
        TestSupport.clearDatabase();
        // With an empty database, the home's only start is the search.
        awaitStarted(start(), SearchActivity.class);
    }

    // With the pharmacy that search stored, the home fetches and stores its config, applies
    // its colours and shows the drawer and the landing page (logo, first promotion, promoted features).
    @Test
    public void homeFetchesConfigAndShowsDrawerAndLandingPage() throws Exception {
        storeChosenPharmacy(TestSupport.PHARMACY_ID);
        MainActivity activity = start();
        RecyclerView drawer = activity.findViewById(R.id.feature_recycler_view);
        // The drawer fills asynchronously after the config is stored, so the test polls instead of
        // asserting once.
        TestSupport.idleUntil(() -> drawer.getAdapter().getItemCount() > 0);

        Pharmacy pharmacy = PharmacyDao.getPharmacy(TestSupport.db());
        assertEquals("Riverside Pharmacy", pharmacy.getPharmacyName());
        assertEquals(PharmacyDao.getFeatures(TestSupport.db(), pharmacy).size(), drawer.getAdapter().getItemCount());
        assertEquals(Integer.valueOf(0xFF00796B), ThemeManager.getInstance().getPrimaryColor());
        assertEquals(activity.getString(R.string.my_pharmacy_title), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());

        // Without an explicit measure and layout, the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        RecyclerView landing = layout(activity).findViewById(R.id.promoted_recycler_view);
        assertNotNull(landing.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.logo));
        TextView promotion = landing.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.display_text);
        assertTrue(promotion.getText().toString().startsWith("Flu shots are here."));
        // FILL, RMDR and LOCX are the seed's promoted features
        assertEquals(2 + 3, landing.getAdapter().getItemCount());
        // Waits for the spinner to hide, so no load is still running when the test ends.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
    }

    // A signed-in start stores the config while the account sync saves profiles: the store
    // finishes, and neither waits for good on the other's lock.
    @Test
    public void configIsStoredWhileProfilesAreSaved() throws Exception {
        storeLoadedPharmacy(true);
        Profile profile = new Profile("account-1", "profile-1");
        AtomicBoolean stored = new AtomicBoolean();
        // Saves in a tight loop, so the config store in loadPharmacy keeps contending with it for
        // the database.
        Thread sync = new Thread(() -> {
            while (!stored.get()) {
                RecordDao.saveProfile(TestSupport.db(), profile);
            }
        });
        sync.start();
        try {
            TestSupport.loadPharmacy();
        } finally {
            // In finally, so the loop stops even if loading throws. Otherwise the join would
            // always wait its full time.
            stored.set(true);
        }
        // A thread still alive after 15 s means the two writers blocked each other.
        sync.join(15000);
        assertFalse(sync.isAlive());
    }

    // A logo cached from an earlier URL is not shown for the pharmacy's new logo URL, even
    // by a new screen's loader.
    @Test
    public void newLogoUrlIsDownloadedAgain() {
        TestSupport.standIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pharmacy pharmacy = new Pharmacy(TestSupport.PHARMACY_ID);
        pharmacy.setLogoUrl("http://localhost:18080/images/old-logo.png");
        ImageView first = new ImageView(activity);
        new LogoLoader(activity, first).loadLogo(pharmacy);
        // Waits until the first load has finished before the URL changes.
        TestSupport.idleUntil(() -> first.getTag(R.id.url_key) != null);

        pharmacy.setLogoUrl("http://localhost:18080/images/logo-" + TestSupport.PHARMACY_ID + ".png");
        ImageView next = new ImageView(activity);
        // A new LogoLoader, so reuse of the old URL's cached image across screens would show.
        new LogoLoader(activity, next).loadLogo(pharmacy);
        TestSupport.idleUntil(() -> next.getTag(R.id.url_key) != null);
        // The seed's logo is 240 pixels wide; other images are 96.
        assertEquals(240, next.getDrawable().getIntrinsicWidth());
    }

    // The terms dialog shows until agreed; Agree stores the acceptance.
    @Test
    public void agreeingToTermsStoresIt() throws Exception {
        storeLoadedPharmacy(false);
        start();
        AlertDialog dialog = awaitDialog();
        assertTrue(TestSupport.shows(dialog.getWindow().getDecorView(), TestSupport.app().getString(R.string.terms_of_service_dialog_title)));

        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The acceptance is stored asynchronously, so the test polls for it.
        TestSupport.idleUntil(() -> PharmacyDao.getPharmacy(TestSupport.db()).hasAgreedToTerms());
    }

    // Cancelling the terms closes the app and stores nothing.
    @Test
    public void cancellingTermsClosesTheApp() throws Exception {
        storeLoadedPharmacy(false);
        MainActivity activity = start();
        click(awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE));

        assertTrue(activity.isFinishing());
        // Cancel must finish the activity without storing acceptance.
        assertFalse(PharmacyDao.getPharmacy(TestSupport.db()).hasAgreedToTerms());
    }

    // A config asking for a newer app version shows the forced-update dialog; its button
    // opens the Play Store and closes the app.
    @Test
    public void newerRequiredVersionForcesUpdate() throws Exception {
        // Raises the forced version code. The finally puts back the value the other tests expect.
        TestSupport.standIn().setForcedAndroidVersionCode(TestSupport.PHARMACY_ID, 20190101L);
        try {
            // Clears Volley's cache, so the home fetches the changed config instead of a cached
            // reply.
            clearConfigCache();
            storeChosenPharmacy(TestSupport.PHARMACY_ID);
            MainActivity activity = start();
            AlertDialog dialog = awaitDialog();
            assertTrue(TestSupport.shows(dialog.getWindow().getDecorView(), TestSupport.app().getString(R.string.forced_update_dialog_message)));

            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("market://details?id=com.teltarel.a1543587138", shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());
        } finally {
            TestSupport.standIn().setForcedAndroidVersionCode(TestSupport.PHARMACY_ID, 20181211L);
            // Cleared again, so later tests do not get the forced-update config from the cache.
            clearConfigCache();
        }
    }

    // The device is registered with the pharmacy once, with its name and phone.
    @Test
    public void deviceIsRegisteredOnce() throws Exception {
        // The printed lines may already hold earlier tests' registrations, so the check is made
        // against this count.
        int before = registrations().size();
        storeLoadedPharmacy(false);
        start();
        click(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.idleUntil(() -> DeviceInfo.getInstance().isRegistered());
        // Agreeing reloads the home; it sends no second registration
        TestSupport.idleUntil(() -> PharmacyDao.getPharmacy(TestSupport.db()).hasAgreedToTerms());

        List<String> sent = registrations();
        assertEquals(before + 1, sent.size());
        String line = sent.get(sent.size() - 1);
        // The line is the failure message, so a mismatch shows what was sent.
        assertTrue(line, line.contains("Riverside Pharmacy") && line.contains("555-0101"));
    }

    // A link's PharmacyId selects the pharmacy; its nav_to opens the survey once the terms
    // are agreed.
    @Test
    public void branchLinkSelectsPharmacyAndOpensSurvey() throws Exception {
        TestSupport.clearDatabase();
        MainActivity activity = start();
        // The link's PharmacyId is the seed pharmacy's, which the last assert checks was stored.
        openLink(activity, "{\"+clicked_branch_link\":true,\"PharmacyId\":\"pharmacy-1\",\"nav_to\":{\"activity\":\"survey\","
                + "\"data\":{\"content_id\":\"flu-survey\",\"content_summary\":\"Two questions\",\"content_title\":\"Flu shot survey\","
                + "\"account_message\":\"Sign in to answer\"}}}");
        // The survey opens only once the terms are agreed.
        click(awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        Intent survey = awaitStarted(activity, SurveyActivity.class);
        assertEquals("flu-survey", NavTo.fromIntent(survey).getContentId());
        assertEquals(TestSupport.PHARMACY_ID, PharmacyDao.getPharmacy(TestSupport.db()).getPharmacyId());
    }

    // Each feature code in the drawer and on the landing page opens its screen.
    @Test
    public void eachFeatureOpensItsScreen() throws Exception {
        storeLoadedPharmacy(true);
        MainActivity activity = start();
        RecyclerView drawer = activity.findViewById(R.id.feature_recycler_view);
        TestSupport.idleUntil(() -> drawer.getAdapter().getItemCount() > 0);
        // The landing view holders clicked below exist only after layout.
        layout(activity);
        // Drains the starts made during start-up, so each click's start is the next one read.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only the clicks' starts count
        }

        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("PROF", ProfileActivity.class);
        screens.put("FILL", RefillActivity.class);
        screens.put("CUPN", CouponActivity.class);
        screens.put("RMDR", ReminderActivity.class);
        screens.put("NEWS", NewsActivity.class);
        screens.put("LOCX", LocationActivity.class);
        screens.put("MEDI", MedicationActivity.class);
        screens.put("LOCAL_ADDR", AddressActivity.class);
        screens.put("STNG", SettingsActivity.class);
        screens.put("RGST", RegistrationActivity.class);
        List<Feature> features = PharmacyDao.getFeatures(TestSupport.db(), PharmacyDao.getPharmacy(TestSupport.db()));
        // Drawer positions follow the order of getFeatures.
        for (int i = 0; i < features.size(); i++) {
            String code = features.get(i).getCode();
            drawer.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // DISC starts no screen. Any other code must be in the map, or screens.get gives null
            // and the test fails.
            if (code.equals("DISC")) {
                assertNull(code, started);
            } else {
                assertEquals(code, screens.get(code).getName(), started.getComponent().getClassName());
            }
        }

        RecyclerView landing = activity.findViewById(R.id.promoted_recycler_view);
        String[] promoted = {"FILL", "RMDR", "LOCX"};
        for (int i = 0; i < promoted.length; i++) {
            // Positions 0 and 1 are the logo and the promotion, so the features start at 2.
            landing.findViewHolderForAdapterPosition(2 + i).itemView.performClick();
            assertEquals(screens.get(promoted[i]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // A pharmacy whose config cannot be fetched leaves the home on its empty state.
    @Test
    public void unknownPharmacyShowsEmptyState() throws Exception {
        // An id the server has no config for.
        storeChosenPharmacy("pharmacy-unknown");
        MainActivity activity = start();

        TestSupport.idleUntil(() -> activity.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    /** Starts the home; Branch, which has no key here, answers its session without link data. */
    public static MainActivity start() {
        TestSupport.standIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Hands a link's data to MainActivity's Branch listener, as Branch would on a link click (it has
     * no key here, so it never does): a new instance of the listener class MainActivity passes to
     * Branch.initSession, bound to the activity.
     */
    public static void openLink(MainActivity activity, String referringParams) throws Exception {
        // Anonymous classes are named MainActivity$1, $2 and so on. The first one that implements
        // the listener is used. If none does, Class.forName throws ClassNotFoundException.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(MainActivity.class.getName() + "$" + i);
            if (Branch.BranchReferralInitListener.class.isAssignableFrom(type)) {
                // The anonymous class's constructor takes the enclosing activity.
                Constructor<?> constructor = type.getDeclaredConstructor(MainActivity.class);
                constructor.setAccessible(true);
                ((Branch.BranchReferralInitListener) constructor.newInstance(activity))
                        .onInitFinished(new JSONObject(referringParams), null);
                return;
            }
        }
    }

    /** Waits until the activity started the given screen; earlier starts are skipped. */
    public static Intent awaitStarted(android.app.Activity activity, Class<?> screen) {
        // An array, so the lambda can hand back the matching intent.
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> {
            // Each poll consumes one started intent, so starts of other screens are dropped.
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null
                    && screen.getName().equals(started[0].getComponent().getClassName());
        });
        return started[0];
    }

    /** What search leaves behind: the chosen pharmacy's id only. */
    public static void storeChosenPharmacy(String pharmacyId) {
        // Cleared first, so only the pharmacy id is stored.
        TestSupport.clearDatabase();
        PharmacyDao.savePharmacy(TestSupport.app(), TestSupport.db(), new Pharmacy(pharmacyId));
    }

    /** The seed pharmacy's config stored, its terms agreed or not. */
    public static void storeLoadedPharmacy(boolean agreed) {
        TestSupport.clearDatabase();
        // Stores the seed config as the home would after fetching it.
        TestSupport.loadPharmacy();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(TestSupport.db());
        pharmacy.setDefaultLocationId("loc-downtown");
        pharmacy.setAcceptedTermsOfService(agreed);
        PharmacyDao.savePharmacy(TestSupport.app(), TestSupport.db(), pharmacy);
    }

    public static View layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 1080×1920 specs, so the RecyclerViews lay out and bind their children.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    public static void click(View view) {
        view.performClick();
        // Runs the work posted to the main looper, so the click's effects happen before this
        // returns.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() {
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    private static List<String> registrations() {
        List<String> lines = TestSupport.standIn().printed();
        // Keeps only the seed pharmacy's registration lines.
        lines.removeIf(line -> !line.startsWith("Device registered with " + TestSupport.PHARMACY_ID));
        return lines;
    }

    /** Volley keeps a config reply for 5 s. */
    private static void clearConfigCache() {
        RequestManager.getInstance().getRequestQueue(TestSupport.app()).getCache().clear();
    }
}
