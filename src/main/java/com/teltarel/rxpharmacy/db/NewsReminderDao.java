/*
 * Reads and writes the news and medication-reminder tables through static methods that each take
 * an open SQLiteDatabase from the caller. News categories and articles are single-table upserts
 * and queries, and articles are trimmed by age. Reminders span two tables: each Reminder row is
 * joined in Java with its DoseReminderTrigger rows by ReminderId, and a save rewrites the whole
 * trigger set. Reading reminders needs a stored Pharmacy, whose primary color is copied onto every
 * reminder. Deleting a reminder also cancels its alarms through RxAlarmReceiver.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Article;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Reminder;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;

public class NewsReminderDao {
	
	//---------------------------------------------------------------------------
	// NEWS RELATED
	//---------------------------------------------------------------------------
	
	public static ArrayList<Category> getCategories(SQLiteDatabase db) {
		ArrayList<Category> categories = new ArrayList<Category>();
		Cursor c = null;
		try {
			// Categories come back sorted by Name; the cursor is closed in finally even if a
			// Category constructor throws.
			c = db.rawQuery("SELECT * FROM " + RxDatabaseHelper.TABLE_CATEGORY + " ORDER BY Name ASC", null);
			while (c.moveToNext()) {
				categories.add(new Category(c));
			}
		} finally {
            if (c != null) c.close();
        }
		return categories;
	}
	
	public static void saveCategory(SQLiteDatabase db, Category item) {
		if (item == null) return;
		// Keyed on CategoryId, so saving a category whose ID is already stored targets that row
		// rather than adding a second one; a null item is ignored.
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_CATEGORY, item.toContentValues(), "CategoryId = ?", new String[] {item.getCategoryId()});
	}
	
	public static void deleteOldArticles(SQLiteDatabase db) {
		// Delete all articles over 30 days old
		long millis30DaysAgo = System.currentTimeMillis() - (86400000L * 30);
		// The <= means an article created exactly at the cutoff is deleted too; the INTEGER
		// affinity of CreatedMillis makes the bound text argument compare as a number.
		db.delete(RxDatabaseHelper.TABLE_ARTICLE, "CreatedMillis <= ?", new String[] {
				String.valueOf(millis30DaysAgo)});
	}
	
	public static void deleteAllCategories(SQLiteDatabase db) {
		// Removes every category row but leaves the article table untouched.
		db.delete(RxDatabaseHelper.TABLE_CATEGORY, null, null);
	}
	
	public static ArrayList<Article> getArticles(SQLiteDatabase db, String categoryId) {
		ArrayList<Article> articles = new ArrayList<Article>();
		String where = null;
		String[] whereArgs = null;
		// A null or empty categoryId drops the filter, so articles from every category are
		// returned, newest CreatedMillis first.
		if (!TextUtils.isEmpty(categoryId)) {
			where = "CategoryId = ?";
			whereArgs = new String[] {categoryId};
		}
		Cursor c = null;
		try {
			c = db.query(RxDatabaseHelper.TABLE_ARTICLE, null, where, whereArgs, null, null, "CreatedMillis DESC");
			while (c.moveToNext()) {
				articles.add(new Article(c));
			}
		} finally {
            if (c != null) c.close();
        }
		return articles;
	}
	
	public static void saveArticle(SQLiteDatabase db, Article item) {
		if (item == null) return;
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_ARTICLE, item.toContentValues(), "ArticleId = ?", new String[] {item.getArticleId()});
	}
	

	//---------------------------------------------------------------------------
	// REMINDER RELATED
	//---------------------------------------------------------------------------
	
	public static ArrayList<Reminder> getReminders(SQLiteDatabase db) {
		// Get the Pharmacy first to retrieve the default color
		Pharmacy p = PharmacyDao.getPharmacy(db);
		// With no stored pharmacy there is no color to apply, so callers get null here rather than
		// an empty list.
		if (p == null) return null;
		
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + RxDatabaseHelper.TABLE_REMINDER, null);
			while (c.moveToNext()) {
				// Each reminder row starts a further query for its triggers, so reading n
				// reminders runs n + 1 queries.
				reminders.add(readReminder(db, p, c));
			}
		} finally {
            if (c != null) c.close();
        }
		return reminders;
	}
	
	private static Reminder readReminder(SQLiteDatabase db, Pharmacy p, Cursor c) {
		Reminder reminder = new Reminder(c);
		
		// Set the reminder color to the current pharmacy color
		reminder.setColor(p.getPrimaryColor());
		
		String reminderId = reminder.getReminderId();
		// A reminder without an ID cannot be matched to trigger rows, so it is returned with only
		// what the Reminder cursor constructor set.
		if (TextUtils.isEmpty(reminderId)) return reminder;
		
		String[] reminderIdSelectionArgs = new String[] {reminderId};
		
		ArrayList<DoseReminderTrigger> doseReminders = new ArrayList<DoseReminderTrigger>();
		
		Cursor c2 = null;
		try {
			// Triggers are ordered by time of day, e.g. 28800 (08:00) before 72000 (20:00).
			c2 = db.query(RxDatabaseHelper.TABLE_DOSE_REMINDER, null, "ReminderId = ?", 
					reminderIdSelectionArgs, null, null, "TriggerSecondsFromMidnight ASC");
			while (c2.moveToNext()) {
				doseReminders.add(new DoseReminderTrigger(c2));
			}
		} finally {
            if (c2 != null) c2.close();
        }
		reminder.setTriggers(doseReminders);
		
		return reminder;
	}
	
	public static void saveReminder(Context context, SQLiteDatabase db, Reminder reminder) {
		if (reminder == null) return;
		ArrayList<DoseReminderTrigger> triggers = reminder.getTriggers();
		
		// Don't save incomplete reminders - delete them if they already exist
		if (CollectionUtils.isEmpty(triggers)) {
			// A null or empty trigger list removes the reminder from both tables and cancels its
			// alarms, which is why this path needs the Context even though nothing is saved.
			deleteReminder(context, db, reminder);
			return;
		}
		
		// Save the reminder and its associated triggers
		DatabaseUpserter.upsert(db, RxDatabaseHelper.TABLE_REMINDER, reminder.toContentValues(), 
				"ReminderId = ?", new String[] {reminder.getReminderId()});
		// Clearing the stored triggers before inserting the current list is what drops trigger
		// times no longer in the list; doing it after the inserts would wipe the new rows.
		deleteReminderTriggers(db, reminder);
		for (DoseReminderTrigger t : triggers) insertTrigger(db, t);
	}
	
	/**
	 * Deletes all reminder triggers associated with the given reminder.
	 */
	public static void deleteReminderTriggers(SQLiteDatabase db, Reminder reminder) {
		if (reminder == null) return;
		// Matches on ReminderId only, so the triggers go but the Reminder row itself stays.
		db.delete(RxDatabaseHelper.TABLE_DOSE_REMINDER, "ReminderId = ?", 
				new String[] {reminder.getReminderId()});
	}
	
	private static void insertTrigger(SQLiteDatabase db, DoseReminderTrigger item) {
		if (item == null) return;
		// CONFLICT_REPLACE swaps out any existing row that collides on a unique column instead of
		// failing the insert.
		db.insertWithOnConflict(RxDatabaseHelper.TABLE_DOSE_REMINDER, null, 
				item.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public static void deleteReminder(Context context, SQLiteDatabase db, Reminder reminder) {
		if (reminder == null) return;
		String reminderId = reminder.getReminderId();
		// Without an ID nothing can be matched, so no rows are deleted and no alarms are
		// cancelled.
		if (TextUtils.isEmpty(reminderId)) return;
		db.delete(RxDatabaseHelper.TABLE_REMINDER, "ReminderId = ?", new String[] {reminder.getReminderId()});
		db.delete(RxDatabaseHelper.TABLE_DOSE_REMINDER, "ReminderId = ?", new String[] {reminderId});
		// Alarms are cancelled after both deletes, using the Reminder object passed in.
		RxAlarmReceiver.cancelAlarms(context, reminder);
	}
}
