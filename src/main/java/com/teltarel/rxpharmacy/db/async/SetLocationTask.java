/*
 * Changes the stored pharmacy's default location to the id given as the first argument, then
 * notifies RxDataLoader and LocationListLoader.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class SetLocationTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public SetLocationTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Void setLocation(String... params) {
        // Each guard returns without writing or notifying: no argument, no stored pharmacy, or an
        // empty location id. The pharmacy is loaded before the id is checked.
        if (params == null || params.length <= 0) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(database);
        if (pharmacy == null) {
            return null;
        }

        // Only the first value is used; further arguments are ignored.
        String locationId = params[0];
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        PharmacyDao.updateDefaultLocationId(database, pharmacy, locationId);

        RxDataLoader.notifyRxDataChanged(context);
        LocationListLoader.notifyLocationListChanged(context);

        return null;
    }

    @Override
    protected Void doInBackground(String... params) {
        return setLocation(params);
    }
}
