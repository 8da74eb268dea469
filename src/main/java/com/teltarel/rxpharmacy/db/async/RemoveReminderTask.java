/*
 * Deletes the given reminders through NewsReminderDao on a background thread and notifies
 * RxDataLoader once after all deletions. It then calls the optional Callback on the main thread.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Reminder;

public class RemoveReminderTask extends AsyncTask<Reminder, Void, Void> {
    private Context context;
    private Callback listener;

    public RemoveReminderTask(Context context, Callback listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    protected Void removeReminders(Reminder... reminders) {
        // An empty call returns before opening the database, yet onPostExecute still runs, so the
        // listener is told the work is complete even though nothing was removed.
        if (reminders == null || reminders.length <= 0) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder reminder : reminders) {
            NewsReminderDao.deleteReminder(context, db, reminder);
        }

        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    @Override
    protected Void doInBackground(Reminder... params) {
        return removeReminders(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onDone(aVoid);
    }

    /**
     * onPostExecute runs on the UI thread, so onComplete may touch views; a null listener is
     * allowed.
     */
    protected void onDone(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onComplete();
        }
    }

    public interface Callback {
        void onComplete();
    }
}
