/*
 * Reads typed column values from a Cursor by column name, and writes nullable values into
 * ContentValues while skipping nulls.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.database.Cursor;

public class CursorHelper {
    public static String getString(Cursor cursor, String columnName) {
        // The column must be in the cursor's projection; otherwise getColumnIndex returns -1 and
        // the read fails.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static Integer getInteger(Cursor cursor, String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        // Checks for SQL NULL first, so a missing value comes back as null instead of a number.
        if (cursor.isNull(columnIndex)) {
            return null;
        } else {
            return cursor.getInt(columnIndex);
        }
    }

    public static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static double getDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static boolean getBoolean(Cursor cursor, String columnName) {
        // Only a stored 1 reads as true; both 0 and 2 read as false.
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public static void putString(ContentValues contentValues, String key, String value) {
        // Null values are skipped, so an update that does not carry a column keeps its old value;
        // an empty string is stored, so a field cleared on a form is cleared in the row.
        if (value != null) {
            contentValues.put(key, value);
        }
    }

    public static void putInteger(ContentValues contentValues, String key, Integer value) {
        // Same rule as putString: a null leaves the column out of the values, so an update keeps
        // the column's old value.
        if (value != null) {
            contentValues.put(key, value);
        }
    }

    public static void putLong(ContentValues contentValues, String key, Long value) {
        if (value != null) {
            contentValues.put(key, value);
        }
    }

    public static void putDouble(ContentValues contentValues, String key, Double value) {
        if (value != null) {
            contentValues.put(key, value);
        }
    }

    public static void putBoolean(ContentValues contentValues, String key, Boolean value) {
        // ContentValues stores a Boolean as 1 or 0, which is the form getBoolean reads back.
        if (value != null) {
            contentValues.put(key, value);
        }
    }
}
