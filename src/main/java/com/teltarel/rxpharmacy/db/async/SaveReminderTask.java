/*
 * Saves every Reminder passed to execute through NewsReminderDao in one background run. It then
 * notifies RxDataLoader a single time rather than once per reminder.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Reminder;

public class SaveReminderTask extends AsyncTask<Reminder, Void, Void> {
    private Context context;

    public SaveReminderTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Void saveReminders(Reminder... reminders) {
        // With no reminders, nothing is written and no notification is sent.
        if (reminders == null || reminders.length <= 0) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder reminder : reminders) {
            NewsReminderDao.saveReminder(context, db, reminder);
        }

        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    @Override
    protected Void doInBackground(Reminder... params) {
        return saveReminders(params);
    }
}
