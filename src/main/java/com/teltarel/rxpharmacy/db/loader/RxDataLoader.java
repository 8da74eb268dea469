/*
 * Loads the full patient record in one pass over the readable database. It reads the pharmacy and
 * its default location, all locations and their properties, features with their promoted subset,
 * and the promotion. It then reads the account with its profiles, medications by profile and
 * addresses, plus the reminders. Like ColorLoader, it pushes the pharmacy's colors into
 * ThemeManager as a side effect. notifyRxDataChanged signals this URI and then fans out to the
 * loaders that read overlapping data.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PatientRecord;

import java.util.ArrayList;

public class RxDataLoader extends ContentUriLoader<PatientRecord> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/rxdata");

    @Override
    public PatientRecord loadInBackground() {
        return loadRxData();
    }

    public RxDataLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public PatientRecord loadRxData() {

        Context context = getContext();

        // The record is created first, so with no pharmacy an empty, non-null record is returned
        // and the theme is left untouched.
        PatientRecord rxData = new PatientRecord();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            return rxData;
        }

        // The theme updates whenever this loads, even when no ColorLoader is running.
        ThemeManager.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
        ThemeManager.getInstance().setSecondaryColor(pharmacy.getTitleColor());

        PharmacyLocation defaultLocation = PharmacyDao.getDefaultLocation(db, pharmacy);

        rxData.setPharmacy(pharmacy);
        rxData.setDefaultLocation(defaultLocation);

        rxData.setLocations(PharmacyDao.getLocations(db, pharmacy));

        rxData.setLocationProperties(PharmacyDao.getLocationPropertiesMap(db, pharmacy));

        ArrayList<Feature> features = PharmacyDao.getFeatures(db, pharmacy);
        rxData.setFeatures(features);

        // The promoted list is never null: it is empty when features is null or none is promoted.
        // For example, features X (promoted) and Y (not) give [X].
        ArrayList<Feature> promotedFeatures = new ArrayList<Feature>();
        if (features != null) {
            for (Feature feature : features) {
                if (feature.isPromoted()) {
                    promotedFeatures.add(feature);
                }
            }
        }
        rxData.setPromotedFeatures(promotedFeatures);

        rxData.setPromotion(PharmacyDao.getPromotion(db, pharmacy));

        // The account is read once and passed to the three record queries below, so all of them
        // use the same account.
        PharmacyAccount account = RecordDao.getAccount(db);
        rxData.setAccount(account);

        rxData.setProfiles(RecordDao.getProfiles(db, account));

        rxData.setMedicationsByProfile(RecordDao.getMedicationsByProfile(db, account));

        rxData.setAddresses(RecordDao.getAddresses(db, account));

        // Reminders are read without the account, as ReminderLoader reads them.
        rxData.setReminders(NewsReminderDao.getReminders(db));

        return rxData;
    }

    public static void notifyRxDataChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(contentUri, null);
        // The guest refill notify also signals the guest confirmation URI. The location list, news
        // feed and promotion list URIs are not signalled here.
        GuestRefillLoader.notifyGuestRefillChanged(context);
        RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
        ColorLoader.notifyColorChanged(context);
        ReminderLoader.notifyRemindersChanged(context);
        CouponLoader.notifyCouponChanged(context);
    }
}
