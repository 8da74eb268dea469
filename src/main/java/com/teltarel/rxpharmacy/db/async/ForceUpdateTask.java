/*
 * On a background thread, loads the stored pharmacy and returns without writing when there is none
 * or its id is empty. Otherwise it sets the pharmacy's flag through PharmacyDao.setForceUpdate and
 * notifies RxDataLoader so loaders reread the data.
 */
package com.teltarel.rxpharmacy.db.async;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

/**
 * Marks the stored pharmacy for a forced update, so that its config is fetched again; no rows are
 * deleted.
 */
public class ForceUpdateTask extends AsyncTask<Void, Void, Void> {
    protected Context context;

    public ForceUpdateTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Both early returns also skip the notification, so observers hear nothing when no usable
     * pharmacy is stored.
     */
    protected Void forceUpdate(Void... unused) {
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(database);
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        PharmacyDao.setForceUpdate(database, pharmacyId, true);

        RxDataLoader.notifyRxDataChanged(context);

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return forceUpdate(params);
    }
}
