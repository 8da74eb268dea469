/*
 * Downloads the news story list for one category, or for all categories, and stores the articles
 * in the local database instead of returning them. getUrl builds the address from the category
 * each time it is called. parseResponse, which the base class runs on the reply, clears old
 * articles, saves each valid "news_story" item and then notifies the news feed loader. The result
 * is always null, so callers read the articles from the database.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.model.Article;
import com.teltarel.rxpharmacy.model.Category;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticleRequest extends RxJsonRequest<Void> {
    /**
     * May be null; the URL then uses "all", and the saved articles get a null category id.
     */
    private Category category;

    public NewsArticleRequest(Context context, Category category, Listener<Void> listener) {
        // The URL is null here because getUrl() is overridden to build it from the category on each
        // call.
        super(context, Request.Method.GET, null, listener);
        this.category = category;
    }

    @Override
    public String getUrl() {
        // For a category id "abc" the URL ends in "/frag/mobile-list/abc/news_story"; a null
        // category or an empty id gives ".../all/news_story" instead.
        String category = "all";
        if (this.category != null) {
            String c = this.category.getCategoryId();
            if (!TextUtils.isEmpty(c)) {
                category = c;
            }
        }
        return Uri.parse(appContext.getString(R.string.rx_news_url)).buildUpon()
                .appendPath("frag")
                .appendPath("mobile-list")
                .appendPath(category)
                .appendPath("news_story")
                .build().toString();
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        return saveArticles(response);
    }

    protected Void saveArticles(String response) throws JSONException {
        JSONObject body = new JSONObject(response);
        // The reply must be an object that holds a "data" array. If it is not, the exception is
        // thrown here, before the database is opened, so the stored articles are left alone.
        JSONArray articles = body.getJSONArray("data");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(appContext).getWritableDatabase();
        // Old articles are deleted once per parsed reply, before any new article is saved.
        NewsReminderDao.deleteOldArticles(db);

        String categoryId = category != null ? category.getCategoryId() : null;
        for (int i = 0; i < articles.length(); i++) {
            String articleId = null;
            try {
                JSONObject articleJObj = articles.getJSONObject(i);
                articleId = articleJObj.getString("uuid");
                String type = JsonUtils.getRequiredString(articleJObj, "type");

                // Unsupported types are only logged at verbose level and skipped; they do not
                // count as errors.
                if (!isSupportedType(type)) {
                    Logger.getInstance().verbose("NewsArticleRequest", "Article type not supported: " + articleId + " type: " + type);
                } else {
                    Article article = new Article(articleId);
                    article.setCategoryId(categoryId);
                    article.setTitle(JsonUtils.getRequiredString(articleJObj, "title"));
                    article.setSubtitle(JsonUtils.getRequiredString(articleJObj, "field_sub_title"));
                    article.setArticleUrlPath(JsonUtils.getRequiredString(articleJObj, "url"));
                    article.setThumbIconUrl(JsonUtils.getRequiredString(articleJObj, "field_photo"));
                    article.setType(type);

                    String timeString = JsonUtils.getRequiredString(articleJObj, "created");
                    Long createdTime = parseCreatedTime(articleId, timeString);
                    // An article whose created time cannot be parsed is not saved, but it raises
                    // no exception, so the loop goes on.
                    if (createdTime != null) {
                        article.setCreatedMillis(createdTime);

                        NewsReminderDao.saveArticle(db, article);
                    }
                }
            } catch (JSONException jex) {
                // A failure in one article skips only that article.
                Logger.getInstance().verbose("NewsArticleRequest", "Skipped article: " + articleId + " msg: " + jex.getMessage());
            }
        }
        // The loader is notified after the loop, even when no article was saved.
        NewsFeedLoader.notifyNewsFeedChanged(appContext);
        return null;
    }

    private Long parseCreatedTime(String articleId, String timeString) {
        // The check is on articleId; an empty id returns null before any parsing.
        if (TextUtils.isEmpty(articleId)) {
            // bad data
            return null;
        }
        Long createdTime;
        try {
            // The text is read as a US-English day abbreviation, then month/day/four-digit year, "
            // - ", and a 24-hour time, taken in Chicago local time; getTime then gives epoch
            // milliseconds. A new formatter is built on each call, so calls share no formatter
            // state.
            DateFormat formatter = new SimpleDateFormat("EEE, MM/dd/yyyy - HH:mm", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            Date date = formatter.parse(timeString);
            createdTime = date.getTime();
        } catch (ParseException pex) {
            // A parse failure is logged at error level and yields null, which the caller treats as
            // "do not save".
            Logger.getInstance().error("NewsArticleRequest", "Unable to parse article time for : " + articleId + " time: " + timeString);
            createdTime = null;
        }
        return createdTime;
    }

    /**
     * Only news stories are supported.
     */
    private boolean isSupportedType(String type) {
        // This check also guards the switch below, since switching on a null string would throw.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        switch (type) {
            case "news_story":
                return true;
            default:
                return false;
        }
    }
}
