/*
 * Reads the stored pharmacy row on a background thread and copies its primary and title colors
 * into the shared ThemeManager singleton. The loader's result is null on every path, so callers
 * react to the theme side effect rather than to delivered data. notifyColorChanged signals this
 * class's URI, and the observer that ContentUriLoader registers then reloads any started instance.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class ColorLoader extends ContentUriLoader<Void> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/color");

    @Override
    public Void loadInBackground() {
        return loadColorSettings();
    }

    public ColorLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    /**
     * Because the result is always null, ContentUriLoader never caches data, so each
     * onStartLoading call forces a fresh load.
     */
    public Void loadColorSettings() {
        Context context = getContext();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        // With no pharmacy row the theme keeps whatever colors it already had.
        if (pharmacy == null) {
            return null;
        }

        ThemeManager.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
        // The pharmacy's title color becomes the theme's secondary color.
        ThemeManager.getInstance().setSecondaryColor(pharmacy.getTitleColor());

        return null;
    }

    public static void notifyColorChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged also calls this, so a change to the main data refreshes
        // the colors too.
        resolver.notifyChange(contentUri, null);
    }
}
