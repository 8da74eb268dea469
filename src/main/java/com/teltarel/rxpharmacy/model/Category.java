/*
 * Holds a category id and display name, read from a Cursor by the CategoryId and Name columns and
 * written back under the same keys by toContentValues.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.CursorHelper;

public class Category {

    private String categoryId;
    private String name;

    public Category(String categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }

    public Category(Cursor result) {
        categoryId = CursorHelper.getString(result,"CategoryId");
        name = CursorHelper.getString(result,"Name");
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    /**
     * Keys must match the column names read in the Cursor constructor.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("CategoryId", categoryId);
        result.put("Name", name);

        return result;
    }

}
