/*
 * Loads the stored pharmacy's property entries through PharmacyDao and wraps them in a
 * CouponHolder, reloading whenever its URI is notified. The holder is never null: without a
 * pharmacy it comes back empty.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.CouponHolder;

public class CouponLoader extends ContentUriLoader<CouponHolder> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/coupon");

    @Override
    public CouponHolder loadInBackground() {
        return loadCoupon();
    }

    public CouponLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public CouponHolder loadCoupon() {

        Context context = getContext();

        // The holder is created before querying, so the no-pharmacy path returns an empty holder,
        // not null; a null result would leave ContentUriLoader without cached data and force a
        // reload on every start.
        CouponHolder coupon = new CouponHolder();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            return coupon;
        }

        // The coupon is whatever property collection PharmacyDao returns for this pharmacy.
        coupon.setCoupon(PharmacyDao.getPharmacyProperties(db, pharmacy));

        return coupon;
    }

    public static void notifyCouponChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged also calls this.
        resolver.notifyChange(contentUri, null);
    }
}
