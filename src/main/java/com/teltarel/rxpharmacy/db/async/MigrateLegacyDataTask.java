/*
 * Moves data held in JSON files and shared preferences into the SQLite database. It walks the
 * cache directory for pharmacy.json files, then the files directory for reminders.json files. A
 * pharmacy file yields a Pharmacy row plus the accepted-terms flag, a single preferred location
 * and a signed-in account, all read from preferences. A reminders file yields Reminder rows whose
 * alarms are then scheduled. Parse errors are swallowed stage by stage, and RxDataLoader is
 * notified once at the end whatever happened.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Reminder;
import com.teltarel.rxpharmacy.request.JsonUtils;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrateLegacyDataTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    /**
     * Null until migrateAccount saves an account; migratePharmacy reads it right afterwards for
     * the User Status analytics attribute.
     */
    private PharmacyAccount account;

    public MigrateLegacyDataTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Both walks share one try, so an IOException from the pharmacy walk skips the reminder walk
     * entirely; the notification after the catch runs in every case.
     */
    protected Void migrate(Void... unused) {
        File cacheDir = context.getCacheDir();
        File filesDir = context.getFilesDir();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            migratePharmacyFiles(db, cacheDir);
            migrateFiles(db, filesDir);
        } catch (IOException e) {
        }

        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    /**
     * Recurses through every subdirectory and handles each file named reminders.json wherever it
     * sits, so several such files are each migrated in walk order.
     */
    private void migrateFiles(SQLiteDatabase db, File root) throws IOException {
        if (root.isDirectory()) {
            String[] children = root.list();
            for (String child : children) {
                migrateFiles(db, new File(root, child));
            }
        } else if ("reminders.json".equals(root.getName())) {
            FileInputStream inputStream = new FileInputStream(root);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();

            String line;
            // The JSON text is rebuilt line by line with newline separators; line breaks do not
            // affect parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            migrateReminders(db, builder.toString());

            inputStreamReader.close();
            reader.close();
            inputStream.close();
        }
    }

    /**
     * Expects an object with a reminders array. Each entry gives a Title, used for both the dose
     * and refill messages, a Schedule array of Hour/Minute triggers and an optional Refill object.
     * A JSONException in any entry ends the loop, but entries already saved stay saved.
     */
    private void migrateReminders(SQLiteDatabase db, String contents) {
        if (TextUtils.isEmpty(contents)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(contents);
            JSONArray reminders = object.getJSONArray("reminders");

            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminderObject = reminders.getJSONObject(i);
                String title = JsonUtils.getRequiredString(reminderObject, "Title");

                Reminder reminder = new Reminder();
                reminder.setDoseMessage(title);
                reminder.setRefillMessage(title);

                JSONArray schedule = reminderObject.getJSONArray("Schedule");
                for (int j = 0; j < schedule.length(); j++) {
                    JSONObject scheduleObject = schedule.getJSONObject(j);
                    int hour = JsonUtils.getRequiredInt(scheduleObject, "Hour");
                    int minute = JsonUtils.getRequiredInt(scheduleObject, "Minute");
                    reminder.addTrigger(hour, minute);
                }

                // Every refill field is read before any refill setter runs. A missing Refill
                // object or any parse failure inside it therefore leaves the reminder's refill
                // settings untouched and only marks the refill inactive.
                boolean refillActive;
                try {
                    JSONObject refillObject = reminderObject.getJSONObject("Refill");
                    refillActive = JsonUtils.getRequiredBoolean(refillObject, "IsEnabled");
                    int hour = JsonUtils.getRequiredInt(refillObject, "Hour");
                    int minute = JsonUtils.getRequiredInt(refillObject, "Minute");
                    int year = JsonUtils.getRequiredInt(refillObject, "Year");
                    int month = JsonUtils.getRequiredInt(refillObject, "Month");
                    int day = JsonUtils.getRequiredInt(refillObject, "Day");
                    int daysBeforeRefill = JsonUtils.getRequiredInt(refillObject, "DaysBefore");
                    int dosePerRefill = JsonUtils.getRequiredInt(refillObject, "DosesPerRefill");

                    // The refill start keeps the current time of day and takes only year, month
                    // and day from the file. Calendar months count from zero, so Month 3 and Day
                    // 15 become MONTH 2 (March) and DATE 15.
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());
                    now.set(Calendar.DATE, day);
                    now.set(Calendar.MONTH, month - 1);
                    now.set(Calendar.YEAR, year);
                    reminder.setRefillStartTimeMillis(now.getTimeInMillis());

                    reminder.setRefillTime(hour, minute);
                    reminder.setRemindDaysBeforeRefill(daysBeforeRefill);
                    reminder.setDosePerRefill(dosePerRefill);
                } catch (JSONException ignored) {
                    refillActive = false;
                }

                reminder.setRefillActive(refillActive);

                // The reminder is saved before the trigger check, so entries without triggers are
                // still stored, just not logged.
                NewsReminderDao.saveReminder(context, db, reminder);

                if (!CollectionUtils.isEmpty(reminder.getTriggers())) {
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.put("Refill Reminder Active", refillActive);
                    Analytics.getInstance().logSystemEventWithParams("Xamarin Reminder Migrated", attrs);
                }
            }
        } catch (JSONException ignored) {

        }

        // Scheduling covers every reminder now stored, not only the ones just migrated, and still
        // runs after a parse failure above.
        ArrayList<Reminder> reminders = NewsReminderDao.getReminders(db);
        if (!CollectionUtils.isEmpty(reminders)) {
            for (Reminder reminder : reminders) {
                RxAlarmReceiver.scheduleDoseAlarm(context, reminder);
                RxAlarmReceiver.scheduleRefillAlarm(context, reminder);
            }
        }
    }

    /**
     * Same recursive walk as migrateFiles, applied to files named pharmacy.json.
     */
    private void migratePharmacyFiles(SQLiteDatabase db, File root) throws IOException {
        if (root.isDirectory()) {
            String[] children = root.list();
            for (String child : children) {
                migratePharmacyFiles(db, new File(root, child));
            }
        } else if ("pharmacy.json".equals(root.getName())) {
            FileInputStream inputStream = new FileInputStream(root);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            migratePharmacy(db, builder.toString());

            inputStreamReader.close();
            reader.close();
            inputStream.close();
        }
    }

    /**
     * Needs a non-empty identifier; without it nothing is saved, no account is migrated and no
     * analytics event is logged.
     */
    private void migratePharmacy(SQLiteDatabase db, String contents) {
        if (TextUtils.isEmpty(contents)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(contents);
            String pharmacyId = JsonUtils.getStringOrDefault(object, "identifier", null);
            if (TextUtils.isEmpty(pharmacyId)) {
                return;
            }

            Pharmacy pharmacy = new Pharmacy(pharmacyId);
            SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String preferredLocations = prefs.getString("preferred_locations", null);
            boolean agreedToTos = prefs.getBoolean("terms_accepted", false);

            // A stored value containing a comma is skipped, so only a lone location id becomes the
            // default.
            if (!TextUtils.isEmpty(preferredLocations) && !preferredLocations.contains(",")) {
                pharmacy.setDefaultLocationId(preferredLocations);
            }

            pharmacy.setAcceptedTermsOfService(agreedToTos);

            // The pharmacy row is written before the account, which is read from the
            // registered_user preference as a JSON string.
            PharmacyDao.savePharmacy(context, db, pharmacy);

            migrateAccount(db, pharmacyId, prefs.getString("registered_user", null));

            boolean isSignedIn = CollectionUtils.isNotNull(account);
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.put("User Status", isSignedIn ? "Signed In" : "Guest");
            Analytics.getInstance().logSystemEventWithParams("Xamarin Migrated", attrs);
        } catch (JSONException ignored) {}
    }

    /**
     * Requires both a UserToken and accountDetails.accountIdentifier; a missing accountDetails
     * object ends the method through the JSONException catch without saving. When absent, email
     * defaults to null, promptHipaaConsent to true and userEmailAddressVerified to false.
     */
    private void migrateAccount(SQLiteDatabase db, String pharmacyId, String contents) {
        if (TextUtils.isEmpty(contents) || TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(contents);

            String token = JsonUtils.getStringOrDefault(object, "UserToken", null);
            JSONObject accountObject = object.getJSONObject("accountDetails");
            String accountId = JsonUtils.getRequiredString(accountObject, "accountIdentifier");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(accountId)) {
                return;
            }

            String email = JsonUtils.getStringOrDefault(object, "email", null);
            boolean promptHipaa = JsonUtils.getBooleanOrDefault(object, "promptHipaaConsent", true);
            boolean emailVerified = JsonUtils.getBooleanOrDefault(object, "userEmailAddressVerified", false);

            PharmacyAccount account = new PharmacyAccount(pharmacyId, accountId);
            account.setUserToken(token);
            account.setEmail(email);
            account.setPromptHipaaConsent(promptHipaa);
            account.setEmailVerified(emailVerified);

            RecordDao.saveAccount(db, account);   // delete other account, if found
            // Set only after the save call, so a parse failure or a missing token leaves the field
            // null.
            this.account = account;
        } catch (JSONException ignored) {}
    }

    @Override
    protected Void doInBackground(Void... params) {
        return migrate(params);
    }
}
