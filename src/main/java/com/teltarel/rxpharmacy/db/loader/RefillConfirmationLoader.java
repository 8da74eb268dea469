/*
 * Supplies RefillSummaryLoader with the signed-in refill flow's data from the RefillSession
 * singleton. fetchItems replaces the order's item references with the full stored medications of
 * the order's profile, matched by medication id. Those medications come from the database through
 * the stored account's medications-by-profile map. Any missing input makes fetchItems return null,
 * so buildSummary yields no summary.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillOrder;
import com.teltarel.rxpharmacy.refill.RefillSession;

import java.util.ArrayList;
import java.util.HashMap;

public class RefillConfirmationLoader extends RefillSummaryLoader {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/refill_confirmation");

    public RefillConfirmationLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected RefillOrder fetchRefill() {
        // Both the order and the per-item results are read from the session at load time.
        return RefillSession.getInstance().getRefillData();
    }

    @Override
    protected ArrayList<RefillResult> fetchRefillItems() {
        return RefillSession.getInstance().getMedications();
    }

    @Override
    protected ArrayList<Medication> fetchItems(RefillOrder refillData) {

        // The order's items act only as references: their ids select which stored medications are
        // returned.
        ArrayList<Medication> items = refillData.getItems();
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }

        Profile profile = refillData.getProfile();
        if (profile == null) {
            return null;
        }

        String profileId = profile.getProfileId();
        if (TextUtils.isEmpty(profileId)) {
            // Every missing piece (items, profile, profile id, stored list) yields null,
            // which makes the summary null.
            return null;
        }

        Context context = getContext();
        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // The stored account scopes the medication lookup.
        PharmacyAccount account = RecordDao.getAccount(db);
        HashMap<String,ArrayList<Medication>> medicationsByProfile = RecordDao.getMedicationsByProfile(db, account);

        ArrayList<Medication> myMedications = null;
        if (medicationsByProfile != null) {
            // Stored medications are grouped by the profile's id.
            myMedications = medicationsByProfile.get(profileId);
        }

        if (CollectionUtils.isEmpty(myMedications)) {
            return null;
        }

        // Keep the stored entries whose id matches an item of the refill
        ArrayList<Medication> myItems = new ArrayList<>();
        // For each order item, every stored medication with the same id is added, in item order.
        // For example, items with ids A and B against stored A, C, B give A then B. Items with no
        // stored match are dropped.
        for (Medication ref : items) {
            String refId = ref.getMedicationId();
            for (Medication med : myMedications) {
                if (refId.equals(med.getMedicationId())) {
                    myItems.add(med);
                }
            }
        }

        // This list may be empty if no ids match, in which case buildSummary returns null;
        // otherwise it replaces the order's items.
        return myItems;
    }

    public static void notifyRefillConfirmationChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged also calls this.
        resolver.notifyChange(contentUri, null);
    }

}
