/*
 * Loads the stored pharmacy's locations and its default location into a LocationSelection, with
 * the default preselected. Unlike most loaders here, the result is always a fresh, non-null
 * selection with no early return. Its URI is signalled only by notifyLocationListChanged.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.LocationSelection;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;

public class LocationListLoader extends ContentUriLoader<LocationSelection> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/location_list");

    @Override
    public LocationSelection loadInBackground() {
        return loadLocationList();
    }

    public LocationListLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public LocationSelection loadLocationList() {

        Context context = getContext();

        LocationSelection locationSelection = new LocationSelection();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        // The pharmacy, whatever getPharmacy returns, scopes both location queries below.
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);

        ArrayList<PharmacyLocation> locations = PharmacyDao.getLocations(db, pharmacy);

        PharmacyLocation defaultLocation = PharmacyDao.getDefaultLocation(db, pharmacy);

        locationSelection.setLocations(locations);
        // The selection starts at the stored default, so a choice made elsewhere is replaced on
        // each reload.
        locationSelection.setSelectedLocation(defaultLocation);

        return locationSelection;
    }

    public static void notifyLocationListChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged does not signal this URI, so location changes need this
        // call.
        resolver.notifyChange(contentUri, null);
    }
}
