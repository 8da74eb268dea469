/*
 * Static SQLite access for the Account, Profile, Medication and Address tables, with every method
 * taking an already open database from its caller. Reads build model objects straight from cursor
 * rows and close the cursor in a finally block. Profile and medication reads pull in linked rows
 * through further lookups: a profile's default location, and a medication's profile.
 * Account-scoped reads return null when the account or its id is missing, and an empty list or map
 * when no rows match, so callers must tell the two apart. Writes go through DatabaseUpserter,
 * keyed on each table's id column.
 */
package com.teltarel.rxpharmacy.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordDao {
    /**
     * Returns a PharmacyAccount built from the first Account row, or null when the table is empty;
     * any further rows are not read.
     */
    public static PharmacyAccount getAccount(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM Account", null);
            if (cursor.moveToNext()) {
                return new PharmacyAccount(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void saveAccount(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return;
        }
        // Removes stored accounts whose id differs from the one being saved before writing it, so
        // an account saved under a new id replaces the previous one instead of sitting beside it.
        db.delete("Account", "NOT AccountId = ?", new String[] { account.getAccountId() });
        DatabaseUpserter.upsert(db, "Account", account.toContentValues(), "AccountId = ?", new String[] { account.getAccountId() });
    }

    public static ArrayList<Profile> getProfiles(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }

        ArrayList<Profile> profiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("Profile", null, "AccountId = ?", new String[] { accountId }, null, null, null);
            while (cursor.moveToNext()) {
                // Each row also triggers a location lookup through readProfile, so the work grows
                // with the number of profiles.
                profiles.add(readProfile(db, cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profiles;
    }

    /**
     * With includeAddress false the bare row is returned without the location lookup;
     * readMedication uses that form.
     */
    public static Profile getProfile(SQLiteDatabase db, String id, boolean includeAddress) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("Profile", null, "ProfileId = ?", new String[] { id }, null, null, null);
            if (cursor.moveToNext()) {
                if (includeAddress) {
                    return readProfile(db, cursor);
                } else {
                    return new Profile(cursor);
                }
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The profile is built first because the default location id it looks up comes from the row;
     * that location becomes the profile's address.
     */
    private static Profile readProfile(SQLiteDatabase db, Cursor cursor) {
        Profile profile = new Profile(cursor);
        profile.setAddress(PharmacyDao.getLocationById(db, profile.getDefaultLocationId(), false));

        return profile;
    }

    /**
     * Empties the four tables this class covers; no other table is touched here.
     */
    public static void clearAll(SQLiteDatabase db) {
        clearAccounts(db);
        clearProfiles(db);
        clearMedications(db);
        clearAddresses(db);
    }

    public static void clearAccounts(SQLiteDatabase db) {
        db.delete("Account", null, null);
    }

    public static void clearProfiles(SQLiteDatabase db) {
        db.delete("Profile", null, null);
    }

    public static void clearMedications(SQLiteDatabase db) {
        db.delete("Medication", null, null);
    }

    public static void clearAddresses(SQLiteDatabase db) {
        db.delete("Address", null, null);
    }

    public static void deleteProfiles(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return;
        }

        String whereClause = "AccountId = ?";
        db.delete("Profile", whereClause, new String[] { account.getAccountId() });
    }

    public static void saveProfile(SQLiteDatabase db, Profile profile) {
        if (profile == null) {
            return;
        }

        DatabaseUpserter.upsert(db, "Profile", profile.toContentValues(), "ProfileId = ?", new String[] { profile.getProfileId() });
    }

    /**
     * Groups the account's medications by profile id and skips rows with an empty profile id, so
     * rows (m1, p1), (m2, p1), (m3, "") give {p1: [m1, m2]}. Each row also runs a profile query
     * without address, whose result is attached to the medication.
     */
    public static HashMap<String, ArrayList<Medication>> getMedicationsByProfile(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }

        HashMap<String, ArrayList<Medication>> medicationMap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = db.query("Medication", null, "AccountId = ?", new String[] { accountId }, null, null, null);
            while (cursor.moveToNext()) {
                Medication medication = readMedication(db, cursor);
                String profileId = medication.getProfileId();
                if (TextUtils.isEmpty(profileId)) {
                    continue;
                }

                ArrayList<Medication> current = medicationMap.get(profileId);
                if (current == null) {
                    current = new ArrayList<>();
                }

                current.add(medication);
                // The put is needed for a newly created list; for an existing list it stores the
                // same reference again.
                medicationMap.put(profileId, current);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return medicationMap;
    }

    /**
     * Uses getProfile with includeAddress false, so a medication's profile carries no address; an
     * empty or null profile id leaves the profile null.
     */
    private static Medication readMedication(SQLiteDatabase db, Cursor cursor) {
        Medication medication = new Medication(cursor);
        medication.setProfile(getProfile(db, medication.getProfileId(), false));

        return medication;
    }

    public static void saveMedication(SQLiteDatabase db, Medication medication) {
        if (medication == null) {
            return;
        }

        DatabaseUpserter.upsert(db, "Medication", medication.toContentValues(), "MedicationId = ?", new String[] { medication.getMedicationId() });
    }

    /**
     * An empty or null id returns without deleting anything.
     */
    public static void deleteMedication(SQLiteDatabase db, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        db.delete("Medication", "MedicationId = ?", new String[] { id });
    }

    public static void deleteMedications(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return;
        }

        db.delete("Medication", "AccountId = ?", new String[] { account.getAccountId() });
    }

    public static void saveAddress(SQLiteDatabase db, Address address) {
        if (address == null) {
            return;
        }

        DatabaseUpserter.upsert(db, "Address", address.toContentValues(), "AddressId = ?", new String[] { address.getAddressId() });
    }

    public static ArrayList<Address> getAddresses(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return null;
        }

        final String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }

        ArrayList<Address> addresses = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("Address", null, "AccountId = ?", new String[] { accountId }, null, null, null);
            while (cursor.moveToNext()) {
                // Addresses are built from the row alone, with no extra lookups, unlike profiles
                // and medications.
                Address address = new Address(cursor);
                addresses.add(address);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return addresses;
    }

    public static void deleteAddresses(SQLiteDatabase db, PharmacyAccount account) {
        if (account == null) {
            return;
        }

        String whereClause = "AccountId = ?";
        db.delete("Address", whereClause, new String[] { account.getAccountId() });
    }
}
