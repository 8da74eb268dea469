/*
 * Returns the stored reminders from NewsReminderDao and reloads them when its URI is notified. No
 * pharmacy or account lookup is involved.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

public class ReminderLoader extends ContentUriLoader<ArrayList<Reminder>> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/reminders");

    @Override
    public ArrayList<Reminder> loadInBackground() {
        return loadReminders();
    }

    public ReminderLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public ArrayList<Reminder> loadReminders() {

        Context context = getContext();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        // The list is returned as the DAO built it; if the DAO returns null, ContentUriLoader
        // forces a reload on every start.
        return NewsReminderDao.getReminders(db);
    }

    public static void notifyRemindersChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged also calls this, so reminders refresh with the main
        // data.
        resolver.notifyChange(contentUri, null);
    }
}
