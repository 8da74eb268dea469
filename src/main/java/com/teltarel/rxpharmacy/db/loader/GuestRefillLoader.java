/*
 * Builds a PharmacyDetails for the guest refill screen from the stored pharmacy: its
 * configuration, the current guest order, the default location, all locations and the per-location
 * property map. Without a stored pharmacy it returns an empty, non-null details object.
 * notifyGuestRefillChanged reloads this loader and also signals the guest confirmation loader, and
 * RxDataLoader.notifyRxDataChanged calls it in turn.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillSession;

public class GuestRefillLoader extends ContentUriLoader<PharmacyDetails> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/guest_refill");

    @Override
    public PharmacyDetails loadInBackground() {
        return loadGuestRefill();
    }

    public GuestRefillLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public PharmacyDetails loadGuestRefill() {

        Context context = getContext();

        PharmacyDetails locationInfo = new PharmacyDetails();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        // The early return also skips attaching the guest order, even when the session holds one.
        if (pharmacy == null) {
            return locationInfo;
        }

        locationInfo.setConfig(pharmacy);

        // The order is read from the session singleton at load time, so a later session change
        // only shows after a notify.
        locationInfo.setOrder(GuestRefillSession.getInstance().getOrder());

        locationInfo.setPrimaryLocation(PharmacyDao.getDefaultLocation(db, pharmacy));
        locationInfo.setLocations(PharmacyDao.getLocations(db, pharmacy));
        locationInfo.setLocationProperties(PharmacyDao.getLocationPropertiesMap(db, pharmacy));

        return locationInfo;
    }

    public static void notifyGuestRefillChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(contentUri, null);
        // Chained so the guest confirmation summary reloads from the same session change.
        GuestRefillConfirmationLoader.notifyGuestRefillConfirmationChanged(context);
    }
}
