/*
 * Loads the articles for one category, fixed at construction, together with the full category
 * list, and bundles both in a ContentBundle. Every instance shares one URI, so
 * notifyNewsFeedChanged reloads all started instances, whatever their category.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.ContentBundle;

public class NewsFeedLoader extends ContentUriLoader<ContentBundle> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1543587138.loader/news_feed");

    /**
     * Nothing shown changes this after construction, so showing another category needs a new
     * loader instance.
     */
    private String categoryId;

    @Override
    public ContentBundle loadInBackground() {
        return loadNewsFeed();
    }

    public NewsFeedLoader(Context context, Category category) {
        super(context);
        // A null category gives a null id, which is passed as is to NewsReminderDao.getArticles.
        this.categoryId = category == null ? null : category.getCategoryId();
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    public ContentBundle loadNewsFeed() {

        Context context = getContext();

        ContentBundle newsFeed = new ContentBundle();

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context.getApplicationContext());

        SQLiteDatabase db = helper.getReadableDatabase();

        newsFeed.setArticles(NewsReminderDao.getArticles(db, categoryId));
        // Categories are loaded unfiltered, so the category list stays complete while only the
        // articles follow categoryId.
        newsFeed.setCategories(NewsReminderDao.getCategories(db));

        return newsFeed;
    }

    public static void notifyNewsFeedChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // RxDataLoader.notifyRxDataChanged does not signal this URI.
        resolver.notifyChange(contentUri, null);
    }
}
