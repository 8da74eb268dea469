/*
 * Stores a pharmacy and one location, taken as the two halves of a RecordPair. It then notifies
 * both LocationListLoader and RxDataLoader so the location list and the main data reload.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.RecordPair;

public class SaveSessionTask extends AsyncTask<RecordPair, Void, Void> {
    protected Context context;

    public SaveSessionTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Void saveSession(RecordPair... records) {
        if (records == null || records.length <= 0) {
            return null;
        }

        // Only the first pair is used; a missing array or a null first pair returns before any
        // write or notification.
        RecordPair pair = records[0];
        if (pair == null) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        Pharmacy pharmacy = pair.getFirst();
        PharmacyLocation location = pair.getSecond();

        // The pharmacy is written before its location, and both notifications come after both
        // writes, so they fire only once both are stored.
        PharmacyDao.savePharmacy(context, database, pharmacy);
        PharmacyDao.saveLocation(database, location);

        LocationListLoader.notifyLocationListChanged(context);
        RxDataLoader.notifyRxDataChanged(context);

        return null;
    }

    @Override
    protected Void doInBackground(RecordPair... params) {
        return saveSession(params);
    }
}
