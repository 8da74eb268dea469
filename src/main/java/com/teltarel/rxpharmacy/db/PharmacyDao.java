/*
 * Reads and writes the pharmacy configuration tables: the Pharmacy row, its locations with opening
 * hours, menu features, promotions, pharmacy-wide properties and per-location properties. Every
 * method is static and works on a database handle passed in, so transactions and threading are up
 * to the caller. Most readers take a Pharmacy and filter by its PharmacyId, returning null or an
 * empty result when the pharmacy or its ID is missing. Some reads also write: fetching promotions
 * purges expired ones, and asking for the default location can store a new default when the saved
 * one no longer matches a row.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Promotion;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.OpeningHours;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.request.FileDownloadRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class PharmacyDao {
	
	public static Pharmacy getPharmacy(SQLiteDatabase db) {
		Pharmacy p = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + RxDatabaseHelper.TABLE_PHARMACY, null);
			// Only the first row is read; writePharmacy deletes rows with any other PharmacyId,
			// and null comes back when the table is empty.
			if (c.moveToNext()) {
				p = new Pharmacy(c);
			}
		} finally {
            if (c != null) c.close();
        }
		return p;
	}
	
	public static void savePharmacy(Context context, SQLiteDatabase db, Pharmacy item) {
		// Writes the pharmacy as given, leaving ForceUpdate and LastUpdatedMillis as
		// toContentValues supplies them.
		writePharmacy(context, db, item, false);
	}
	
	public static void savePharmacyAndMarkUpdated(Context context, SQLiteDatabase db, Pharmacy item) {
		// Same write, but it also clears ForceUpdate and stamps LastUpdatedMillis with the current
		// time.
		writePharmacy(context, db, item, true);
	}
	
	private static void writePharmacy(Context context, SQLiteDatabase db, Pharmacy item, boolean markUpdated) {
		if (item == null) return;
		// The context must be non-null; only the application context is passed on for the logo
		// file lookup.
		context = context.getApplicationContext();
		
		// Only one Pharmacy is kept - delete all others
		db.delete(RxDatabaseHelper.TABLE_PHARMACY, "NOT PharmacyId = ?", new String[] {item.getPharmacyId()});
		
		// Read the logo URL currently stored in the database
		String existingLogoUrl = null;
		Cursor c = null;
		// The same one-element argument array serves both the lookup below and the final upsert.
		String[] selectionArgs = new String[] {item.getPharmacyId()};
		try {
			// Runs after the delete, and PharmacyId is UNIQUE, so at most the row with the
			// incoming ID can match.
			c = db.query(RxDatabaseHelper.TABLE_PHARMACY, null, "PharmacyId = ?", selectionArgs, null, null, null);
			if (c.moveToNext()) {
				Pharmacy pOld = new Pharmacy(c);
				existingLogoUrl = pOld.getLogoUrl();
			}
		} finally {
            if (c != null) c.close();
        }
		// Delete the old logo if the URL changed
		String newLogoUrl = item.getLogoUrl();
		// A null new URL never deletes the file; a stored null with a non-null new URL does, so
		// the first save of a pharmacy with a logo removes any existing "logo" file.
		if (newLogoUrl != null && !newLogoUrl.equals(existingLogoUrl)) {
			FileDownloadRequest.getDestinationFile(context, "logo").delete();
		}
		
		ContentValues values = item.toContentValues();
		if (markUpdated) {
			// Overrides whatever toContentValues put in these two columns, so the stored row reads
			// as freshly updated.
			values.put("ForceUpdate", 0);
			// Set the last update time
			values.put("LastUpdatedMillis", System.currentTimeMillis());
		}
		
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_PHARMACY, values, 
				"PharmacyId = ?", selectionArgs);
	}
	
	public static void updateDefaultLocationId(SQLiteDatabase db, Pharmacy pharmacy, String locationId) {
		if (pharmacy == null || TextUtils.isEmpty(locationId)) return;
		// The caller's Pharmacy object is changed in place before the write, so it already carries
		// the new default if the caller keeps using it.
		pharmacy.setDefaultLocationId(locationId);
		
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_PHARMACY, pharmacy.toContentValues(), 
				"PharmacyId = ?", new String[] {pharmacy.getPharmacyId()});
	}
	
	public static void setForceUpdate(SQLiteDatabase db, String pharmacyId, boolean isForceUpdate) {
		if (TextUtils.isEmpty(pharmacyId)) return;
		// The values hold only PharmacyId and the flag as 1 or 0, so no other pharmacy column is
		// supplied to the upsert.
		ContentValues values = new ContentValues();
		values.put("PharmacyId", pharmacyId);
		values.put("ForceUpdate", isForceUpdate ? 1 : 0);
		
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_PHARMACY, values, 
				"PharmacyId = ?", new String[] {pharmacyId});
		
	}
	
	// FEATURES
	
	public static ArrayList<Feature> getFeatures(SQLiteDatabase db, Pharmacy p) {
		ArrayList<Feature> features = new ArrayList<Feature>();
		// Returns an empty list, never null, when the pharmacy or its ID is missing, unlike the
		// promotion and location readers below.
		if (p == null) return features;
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return features;
		
		// "1" is bound as text; the INTEGER affinity of IsVisible makes SQLite compare it as the
		// number 1, so only visible features are returned, ordered by SortOrder.
		String[] selectionArgs = new String[] {pharmacyId, "1"};
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_FEATURE, null, "PharmacyId = ? AND IsVisible = ?", selectionArgs, null, null, "SortOrder ASC");
			while (c.moveToNext()) {
				features.add(new Feature(c));
			}
		} finally {
            if (c != null) c.close();
        }
		return features;
	}
	
	public static void saveFeature(SQLiteDatabase db, Feature item) {
		if (item == null) return;
		// The two-column selection mirrors the UC_Feature unique constraint on PharmacyId and
		// Code.
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_FEATURE, item.toContentValues(), 
				"PharmacyId = ? AND Code = ?", new String[] {item.getPharmacyId(), item.getCode()});
	}
	
	// PROMOTIONS
	
	/**
	 * Returns all active promotions for the pharmacy.
	 */
	public static ArrayList<Promotion> getPromotions(SQLiteDatabase db, Pharmacy p) {
		ArrayList<Promotion> promotions = new ArrayList<Promotion>();
		Cursor c = null;
		try {
			c = queryActivePromotions(db, p);
			// A null cursor means the pharmacy or its ID was missing, so null is returned instead
			// of an empty list; finally still runs but has nothing to close.
			if (c == null) return null;
			while (c.moveToNext()) {
				promotions.add(new Promotion(c));
			}
		} finally {
            if (c != null) c.close();
        }
		return promotions;
		
	}
	
	/**
	 * Returns only the first active promotion for the pharmacy.
	 */
	public static Promotion getPromotion(SQLiteDatabase db, Pharmacy p) {
		Promotion promotion = null;
		Cursor c = null;
		try {
			c = queryActivePromotions(db, p);
			if (c == null) return null;
			// No ORDER BY is used, so which active promotion counts as first is left to SQLite.
			if (c.moveToNext()) {
				promotion = new Promotion(c);
			}
		} finally {
            if (c != null) c.close();
        }
		return promotion;
	}
	
	/**
	 * Callers own the returned cursor and must close it; null means there is no pharmacy ID to
	 * filter on, and in that case nothing is purged.
	 */
	private static Cursor queryActivePromotions(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return null;
		
		// The purge and the filter share this one timestamp, so they agree on the current moment.
		String nowMillis = "" + System.currentTimeMillis();
		
		// First purge all expired promotions
		db.delete(RxDatabaseHelper.TABLE_PROMOTION, "ExpirationMillis < ?", new String[] {nowMillis});
		
		// The purge above covers every pharmacy. Both comparisons are strict: with now = 1000, a
		// promotion expiring at 999 is deleted, one expiring at 1000 survives, and one starting at
		// 1000 is not yet returned. A NULL ExpirationMillis makes the comparison NULL, so such
		// promotions are never purged.
		String[] selectionArgs = new String[] {pharmacyId, nowMillis, "1"};
		return db.query(RxDatabaseHelper.TABLE_PROMOTION, null, "PharmacyId = ? AND StartMillis < ? AND IsActive = ?", selectionArgs, null, null, null);
	}
	
	public static void savePromotion(SQLiteDatabase db, Promotion item) {
		if (item == null) return;
		ContentValues values = item.toContentValues();
		// A null ContentValues from the model means there is nothing to write, so the save is
		// skipped.
		if (values == null) return;
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_PROMOTION, values, 
				"RecordId = ?", new String[] {item.getRecordId()});
	}

	/**
	 * Writes to TABLE_COUPON, the PharmacyProperties table, keyed by PharmacyId, so each pharmacy
	 * keeps at most one properties row.
	 */
	public static void savePharmacyProperties(SQLiteDatabase db, Coupon item) {
		if (item == null) return;
		ContentValues values = item.toContentValues();
		if (values == null) return;
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_COUPON, values,
				"PharmacyId = ?", new String[] {item.getPharmacyId()});
	}

	public static Coupon getPharmacyProperties(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return null;
		String[] selectionArgs = new String[] {pharmacyId};
		
		Coupon pharmacyProperties = null;
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_COUPON, null, "PharmacyId = ?", selectionArgs, null, null, null);
			// PharmacyId is UNIQUE in this table, so at most one row can match.
			if (c.moveToNext()) {
				pharmacyProperties = new Coupon(c);
			}
		} finally {
			if (c != null) c.close();
		}
		
		return pharmacyProperties;
	}
	
	
	
	// LOCATIONS
	
	public static void saveLocationProperties(SQLiteDatabase db, LocationProperties item) {
		if (item == null) return;
		ContentValues values = item.toContentValues();
		if (values == null) return;
		// Keyed by LocationId alone, which is UNIQUE in this table.
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_LOCATION_PROPERTIES, values,
				"LocationId = ?", new String[] {item.getLocationId()});
	}
	
	/**
	 * Returns all Location Properties records for a given pharmacy, keyed by location ID.
	 */
	public static HashMap<String, LocationProperties> getLocationPropertiesMap(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return null;
		
		HashMap<String, LocationProperties> details = new HashMap<String, LocationProperties>();
		String[] selectionArgs = new String[] {pharmacyId};
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_LOCATION_PROPERTIES, null, "PharmacyId = ?", selectionArgs, null, null, null);
			while (c.moveToNext()) {
				LocationProperties next = new LocationProperties(c);
				String locationId = next.getLocationId();
				// Rows without a location ID cannot be keyed and are skipped; LocationId is
				// UNIQUE, so no entry overwrites another.
				if (TextUtils.isEmpty(locationId)) continue;
				details.put(locationId, next);
			}
		} finally {
            if (c != null) c.close();
        }
		return details;
	}
	
	public static void deleteAllPromotions(SQLiteDatabase db) {
		// Clears promotions for every pharmacy, not just one.
		db.delete(RxDatabaseHelper.TABLE_PROMOTION, null, null);
	}
	
	public static void deleteLocations(SQLiteDatabase db, String pharmacyId) {
		// An empty ID makes this and the three delete methods below do nothing. Hours rows for the
		// removed locations are not deleted here.
		if (TextUtils.isEmpty(pharmacyId)) return;
		db.delete(RxDatabaseHelper.TABLE_LOCATION, "PharmacyId = ?", new String[] {pharmacyId});
	}
	
	public static void deletePharmacyProperties(SQLiteDatabase db, String pharmacyId) {
		if (TextUtils.isEmpty(pharmacyId)) return;
		db.delete(RxDatabaseHelper.TABLE_COUPON, "PharmacyId = ?", new String[] {pharmacyId});
	}
	
	public static void deleteLocationProperties(SQLiteDatabase db, String pharmacyId) {
		if (TextUtils.isEmpty(pharmacyId)) return;
		db.delete(RxDatabaseHelper.TABLE_LOCATION_PROPERTIES, "PharmacyId = ?", new String[] {pharmacyId});
	}
	
	public static void deleteFeatures(SQLiteDatabase db, String pharmacyId) {
		if (TextUtils.isEmpty(pharmacyId)) return;
		db.delete(RxDatabaseHelper.TABLE_FEATURE, "PharmacyId = ?", new String[] {pharmacyId});
	}
	
	/**
	 * Returns all Locations for a given pharmacy.
	 */
	public static ArrayList<PharmacyLocation> getLocations(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return null;
		
		ArrayList<PharmacyLocation> locations = new ArrayList<PharmacyLocation>();
		String[] selectionArgs = new String[] {pharmacyId};
		Cursor c = null;
		try {
			// Each row goes through readLocation, so every location comes back with its hours, at
			// the cost of one extra query per location.
			c = db.query(RxDatabaseHelper.TABLE_LOCATION, null, "PharmacyId = ?", 
					selectionArgs, null, null, null);
			while (c.moveToNext()) locations.add(readLocation(db, c));
		} finally {
            if (c != null) c.close();
        }
		return locations;
	}
	
	
	/**
	 * Returns the Location record for the pharmacy's default location ID.
	 */
	public static PharmacyLocation getDefaultLocation(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		
		String defaultLocationId = p.getDefaultLocationId();
		if (TextUtils.isEmpty(defaultLocationId)) return null;
		
		PharmacyLocation defaultLocation = null;
		String[] selectionArgs = new String[] {defaultLocationId};
		Cursor c = null;
		try {
			// Looks up by LocationId without checking PharmacyId; LocationId is UNIQUE across the
			// table.
			c = db.query(RxDatabaseHelper.TABLE_LOCATION, null, "LocationId = ?", 
					selectionArgs, null, null, null);
			if (c.moveToNext()) defaultLocation = readLocation(db, c);
		} finally {
            if (c != null) c.close();
        }
		
		// If no location is found with that ID, use the first location in the list that
		// matches the pharmacy ID
		if (defaultLocation == null) {
			// Falls back to the pharmacy's first location and stores its ID as the new default,
			// which also updates p itself; the result is null only when the pharmacy has no
			// locations.
			PharmacyLocation firstLocation = getFirstLocation(db, p);
			if (firstLocation != null) {
				updateDefaultLocationId(db, p, firstLocation.getLocationId());
				defaultLocation = firstLocation;
			}
		}
		
		return defaultLocation;
	}
	
	public static PharmacyLocation getLocationById(SQLiteDatabase db, String locationId, boolean loadHours) {
		if (TextUtils.isEmpty(locationId)) return null;
		
		PharmacyLocation location = null;
		String[] selectionArgs = new String[] {locationId};
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_LOCATION, null, "LocationId = ?", 
					selectionArgs, null, null, null);
			if (c.moveToNext()) {
				// Passing loadHours as false skips the Hours query and returns the location as the
				// cursor constructor built it.
				location = loadHours ? readLocation(db, c) : new PharmacyLocation(c);
			}
		} finally {
            if (c != null) c.close();
        }
		
		return location;
	}
	
	
	public static PharmacyLocation getFirstLocation(SQLiteDatabase db, Pharmacy p) {
		if (p == null) return null;
		String pharmacyId = p.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId)) return null;
		
		PharmacyLocation l = null;
		String[] selectionArgs = new String[] {pharmacyId};
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_LOCATION, null, "PharmacyId = ?", 
					selectionArgs, null, null, null);
			// No ORDER BY, so the first location is whichever matching row SQLite returns first.
			if (c.moveToNext()) l = readLocation(db, c);
		} finally {
            if (c != null) c.close();
        }
		return l;
	}
	
	private static PharmacyLocation readLocation(SQLiteDatabase db, Cursor c) {
		PharmacyLocation l = new PharmacyLocation(c);
		// Hours are attached by the location's own ID; an empty ID gives null hours from getHours.
		ArrayList<OpeningHours> hours = getHours(db, l.getLocationId());
		l.setHours(hours);
		return l;
	}
	
	public static ArrayList<OpeningHours> getHours(SQLiteDatabase db, String locationId) {
		// Null for an empty ID, and an empty list when the location has no hours rows.
		if (TextUtils.isEmpty(locationId)) return null;
		ArrayList<OpeningHours> hours = new ArrayList<OpeningHours>();
		String[] selectionArgs = new String[] {locationId};
		Cursor c = null;
		try {
			// Sorted by day, then opening time, so a day split into 32400 (09:00) and 50400
			// (14:00) intervals lists the morning first.
			c = db.query(RxDatabaseHelper.TABLE_HOURS, null, "LocationId = ?", 
					selectionArgs, null, null, "DayOfWeek ASC, OpenSecondsFromMidnight ASC");
			while (c.moveToNext()) {
				hours.add(new OpeningHours(c));
			}
		} finally {
            if (c != null) c.close();
        }
		return hours;
	}
	
	public static void deleteHours(SQLiteDatabase db, String locationId) {
		if (TextUtils.isEmpty(locationId)) return;
		// Hours rows have no unique key beyond _ID, so replacing a location's hours means calling
		// this before inserting the new set.
		db.delete(RxDatabaseHelper.TABLE_HOURS, "LocationId = ?", new String[] {locationId});
	}
	
	public static void insertHours(SQLiteDatabase db, OpeningHours hours) {
		// Needs a non-null hours object, since toContentValues is called on it directly.
		db.insertWithOnConflict(RxDatabaseHelper.TABLE_HOURS, null, hours.toContentValues(), 
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public static void saveLocation(SQLiteDatabase db, PharmacyLocation location) {
		// Needs a non-null location; the upsert is keyed on LocationId.
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_LOCATION, location.toContentValues(), 
				"LocationId = ?", new String[] {location.getLocationId()});
	}

}
