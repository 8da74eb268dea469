/*
 * Background task that empties the Account, Profile, Medication and Address tables through
 * RecordDao.clearAll and then tells RxDataLoader to reload; it takes no parameters and returns
 * nothing.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

public class ClearDatabaseTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public ClearDatabaseTask(Context context) {
        // The application context is kept so the task holds no reference to a short-lived Activity
        // while it runs.
        this.context = context.getApplicationContext();
    }

    protected Void clearDatabase(Void... unused) {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RecordDao.clearAll(db);

        RxDataLoader.notifyRxDataChanged(context);

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return clearDatabase(params);
    }
}
