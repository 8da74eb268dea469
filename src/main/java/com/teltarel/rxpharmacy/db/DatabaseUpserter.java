/*
 * Updates the rows that match the selection and, when none match, inserts the values as a new row
 * instead.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpserter {
  public synchronized static void upsert(
      SQLiteDatabase db,
      String tableName,
      ContentValues values,
      String selection,
      String[] selectionArgs
  ) {
    int updated = db.update(
        tableName,
        values,
        selection,
        selectionArgs
    );
    if (updated <= 0) {
      // CONFLICT_IGNORE drops the insert without an error if it would break a constraint.
      db.insertWithOnConflict(
          tableName,
          null,
          values,
          SQLiteDatabase.CONFLICT_IGNORE
      );
    }
  }
}
