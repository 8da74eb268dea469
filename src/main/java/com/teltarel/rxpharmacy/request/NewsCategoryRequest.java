/*
 * Fetches the news category list and replaces the stored categories with it. The base class runs
 * parseResponse on the reply. All stored categories are deleted, each valid term is then saved,
 * and finally the news feed loader is notified. The result is always null.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.model.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryRequest extends RxJsonRequest<Void> {
    public NewsCategoryRequest(Context context, Listener<Void> listener) {
        // The fixed URL is the news base URL followed by "/frag/feed/taxonomy/list", with no
        // parameters.
        super(context, Request.Method.GET,
                Uri.parse(context.getString(R.string.rx_news_url)).buildUpon()
                        .appendPath("frag")
                        .appendPath("feed")
                        .appendPath("taxonomy")
                        .appendPath("list").build().toString(),
                listener);
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        return saveCategories(response);
    }

    protected Void saveCategories(String response) throws JSONException {
        JSONObject body = new JSONObject(response);
        // Expects an object that holds a "terms" array, with each element wrapping its category in
        // a "term" object. A reply without this array throws before the deletion, so the stored
        // categories are kept.
        JSONArray categories = body.getJSONArray("terms");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(appContext).getWritableDatabase();
        // Because of this deletion, a reply whose "terms" entries are all invalid leaves no
        // categories stored.
        NewsReminderDao.deleteAllCategories(db);

        for (int i = 0; i < categories.length(); i++) {
            String categoryId = null;
            try {
                JSONObject categoryJobj = categories.getJSONObject(i).getJSONObject("term");
                categoryId = categoryJobj.getString("uuid");
                String name = JsonUtils.getRequiredString(categoryJobj, "name");
                NewsReminderDao.saveCategory(db, new Category(categoryId, name));
            } catch (JSONException jex) {
                // A bad entry is skipped and logged at verbose level, and the loop goes on with
                // the next one.
                Logger.getInstance().verbose("NewsCategoryRequest", "Skipped category: " + categoryId + " msg: " + jex.getMessage());
            }
        }
        // Notified after the loop, even when no category was saved.
        NewsFeedLoader.notifyNewsFeedChanged(appContext);
        return null;
    }
}
