/*
 * Tests the database layer without any screens. RxDataLoader, LocationListLoader and
 * ReminderLoader read rows written by TestSupport seeding, by the background tasks
 * SetLocationTask, SaveReminderTask and ClearDatabaseTask, and by the legacy import at app start.
 * Because the tasks and the import run in the background, each write is checked by polling a
 * loader through idleUntil. UpgradedApp writes legacy pharmacy.json and reminders.json files
 * before super.onCreate so that the first start has data to import.
 */
package com.teltarel.rxpharmacy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.teltarel.rxpharmacy.PocketRxApplication;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.async.ClearDatabaseTask;
import com.teltarel.rxpharmacy.db.async.SaveReminderTask;
import com.teltarel.rxpharmacy.db.async.SetLocationTask;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.db.loader.ReminderLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Makes a new RxDataLoader on each call and loads synchronously, so every call reads the rows
     * as they are at that moment.
     */
    private static PatientRecord record() {
        return new RxDataLoader(TestSupport.app()).loadRxData();
    }

    // Jobs 2 and 3: the stored config and account come back as one PatientRecord, and the theme
    // takes the pharmacy's colour.
    @Test
    public void rxDataLoaderBuildsRecordFromStoredRows() {
        TestSupport.loadPharmacy();
        PharmacyAccount account = TestSupport.signedInAccount();

        PatientRecord record = record();
        assertEquals("Riverside Pharmacy", record.getPharmacy().getPharmacyName());
        // These counts come from the seeded config: 11 features, 3 of them promoted.
        assertEquals(11, record.getFeatures().size());
        assertEquals(3, record.getPromotedFeatures().size());
        assertTrue(record.getLocations().size() > 1);
        assertTrue(record.getLocationDetails("loc-downtown").isFirstNameRequired());
        assertEquals(account.getEmail(), record.getAccount().getEmail());
        // Loading the record also sets ThemeManager's primary colour to the pharmacy's ARGB value
        // 0xFF00796B.
        assertEquals(Integer.valueOf(0xFF00796B), ThemeManager.getInstance().getPrimaryColor());
    }

    // A delivery flag that the config leaves out counts as not allowed.
    @Test
    public void unsetDeliveryFlagsAreNotAllowed() {
        // Only mail is set; every other delivery flag is left unset.
        LocationProperties location = new LocationProperties(TestSupport.PHARMACY_ID, "loc-new");
        location.setAllowsMail(true);

        // Only the mail option, 2, is listed; the unset flags add no options.
        assertEquals(Collections.singletonList(2), location.getDeliveryOptions());
    }

    // The tasks' writes read back through the loaders: default location, reminder, sign out.
    @Test
    public void taskWritesReadBackThroughLoaders() {
        Context context = TestSupport.app();
        TestSupport.loadPharmacy();
        TestSupport.signedInAccount();

        new SetLocationTask(context).execute("loc-uptown");
        // The selected location may still be null before the task finishes, so it is checked
        // before its id is compared.
        TestSupport.idleUntil(() -> {
            PharmacyLocation selected = new LocationListLoader(context).loadLocationList().getSelectedLocation();
            return selected != null && "loc-uptown".equals(selected.getLocationId());
        });

        Reminder reminder = new Reminder();
        reminder.setDoseMessage("Vitamin D");
        // A trigger at 9:30 is stored as seconds since midnight: 9*3600 + 30*60 = 34200.
        reminder.addTrigger(9, 30);
        new SaveReminderTask(context).execute(reminder);
        TestSupport.idleUntil(() -> findByMessage("Vitamin D") != null);
        Reminder stored = findByMessage("Vitamin D");
        assertEquals("Vitamin D", stored.getDoseMessage());
        assertEquals(Integer.valueOf(9 * 3600 + 30 * 60), stored.getTriggers().get(0).getTriggerSeconds());

        // A reminder saved without dose times is removed instead.
        stored.setTriggers(new ArrayList<>());
        // Saving with an empty trigger list deletes the reminder, so findByMessage later returns
        // null.
        new SaveReminderTask(context).execute(stored);
        TestSupport.idleUntil(() -> findByMessage("Vitamin D") == null);

        // Clearing removes the account; the next assertion shows that the pharmacy row is kept.
        new ClearDatabaseTask(context).execute();
        TestSupport.idleUntil(() -> record().getAccount() == null);
        assertEquals(TestSupport.PHARMACY_ID, record().getPharmacy().getPharmacyId());
    }

    /** The app as first started after the legacy app left its pharmacy and reminders behind. */
    public static class UpgradedApp extends PocketRxApplication {
        @Override
        public void onCreate() {
            // Using next year keeps the refill date of 1 March ahead of the current date whenever
            // the test runs.
            int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
            write(new File(getCacheDir(), "pharmacy.json"), "{\"identifier\":\"pharmacy-1\"}");
            // Writes one legacy reminder with a dose at 08:00 and an enabled refill at 10:00, 2
            // days before, with 30 doses per refill.
            write(new File(getFilesDir(), "reminders.json"), "{\"reminders\":[{\"Title\":\"Lisinopril\","
                    + "\"Schedule\":[{\"Hour\":8,\"Minute\":0}],\"Refill\":{\"IsEnabled\":true,\"Hour\":10,"
                    + "\"Minute\":0,\"Year\":" + nextYear + ",\"Month\":3,\"Day\":1,\"DaysBefore\":2,\"DosesPerRefill\":30}}]}");
            super.onCreate();
        }
    }

    // Job 1: on the first start the legacy reminders.json is imported with its refill, and its
    // dose and refill alarms are set.
    @Test
    @Config(application = UpgradedApp.class)
    public void migratesLegacyReminders() {
        Context context = TestSupport.app();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The import runs during start-up in the background, so the test waits for the reminder to
        // appear.
        TestSupport.idleUntil(() -> findByMessage("Lisinopril") != null);
        Reminder reminder = findByMessage("Lisinopril");
        assertEquals(Integer.valueOf(30), reminder.getDosePerRefill());
        // The refill block's DosesPerRefill and IsEnabled become getDosePerRefill and
        // isRefillActive. The alarm check that follows matches alarms to the reminder by the
        // scheme-specific part of each saved intent's data URI.
        assertTrue(reminder.isRefillActive());
        // One dose and one refill alarm for the imported reminder.
        TestSupport.idleUntil(() -> alarms.getScheduledAlarms().stream().filter(alarm -> reminder.getReminderId().equals(
                shadowOf(alarm.operation).getSavedIntent().getData().getSchemeSpecificPart())).count() == 2);
    }

    /**
     * Loads every reminder again on each call and returns the first one whose dose message
     * matches, or null if none does.
     */
    private static Reminder findByMessage(String doseMessage) {
        ArrayList<Reminder> reminders = new ReminderLoader(TestSupport.app()).loadReminders();
        // The loader can return null, which is treated here as an empty list.
        for (Reminder reminder : reminders == null ? new ArrayList<Reminder>() : reminders) {
            if (doseMessage.equals(reminder.getDoseMessage())) {
                return reminder;
            }
        }
        return null;
    }

    /**
     * Wraps an IOException in an AssertionError so that a failed write stops the test.
     */
    private static void write(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
