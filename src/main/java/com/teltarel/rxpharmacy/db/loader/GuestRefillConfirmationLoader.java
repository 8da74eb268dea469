/*
 * Supplies RefillSummaryLoader with the guest flow's data: the order and the per-item results both
 * come from the GuestRefillSession singleton, read at load time. The order's own items are used
 * unchanged, with no database lookup. GuestRefillLoader.notifyGuestRefillChanged also signals this
 * URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.RefillOrder;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillSession;

import java.util.ArrayList;

public class GuestRefillConfirmationLoader extends RefillSummaryLoader {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/guest_refill_confirmation");

    public GuestRefillConfirmationLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected RefillOrder fetchRefill() {
        return GuestRefillSession.getInstance().getOrder();
    }

    @Override
    protected ArrayList<RefillResult> fetchRefillItems() {
        return GuestRefillSession.getInstance().getItems();
    }

    @Override
    protected ArrayList<Medication> fetchItems(RefillOrder refillData) {
        // buildSummary calls this only with a non-null order; a null or empty item list here makes
        // the whole summary null.
        return refillData.getItems();
    }

    public static void notifyGuestRefillConfirmationChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(contentUri, null);
    }

}
