/*
 * Returns the stored pharmacy's promotion list from PharmacyDao, or null when no pharmacy row
 * exists, and reloads when its URI is notified.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Promotion;
import com.teltarel.rxpharmacy.model.Pharmacy;

import java.util.ArrayList;

public class PromotionListLoader extends ContentUriLoader<ArrayList<Promotion>> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/promotion_list");

    @Override
    public ArrayList<Promotion> loadInBackground() {
        return loadPromotions();
    }

    public PromotionListLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public ArrayList<Promotion> loadPromotions() {

        Context context = getContext();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            // A null result gives ContentUriLoader no cached data, so every start forces another
            // load until a pharmacy is stored.
            return null;
        }

        // The list is returned exactly as PharmacyDao built it.
        return PharmacyDao.getPromotions(db, pharmacy);
    }

    public static void notifyPromotionsChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged does not include this URI.
        resolver.notifyChange(contentUri, null);
    }
}
