/*
 * Writes one Pharmacy through PharmacyDao.savePharmacy on a background thread, then notifies
 * RxDataLoader so observers reload.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class SavePharmacyTask extends AsyncTask<Pharmacy, Void, Void> {
    protected Context context;

    public SavePharmacyTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Void savePharmacy(Pharmacy... pharmacies) {
        // Empty input returns before opening the database and without notifying.
        if (pharmacies == null || pharmacies.length <= 0) {
            return null;
        }

        // Only the first argument is saved; any further pharmacies passed to execute are ignored.
        Pharmacy pharmacy = pharmacies[0];
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyDao.savePharmacy(context, database, pharmacy);

        RxDataLoader.notifyRxDataChanged(context);
        return null;
    }

    @Override
    protected Void doInBackground(Pharmacy... params) {
        return savePharmacy(params);
    }
}
