/*
 * Models a news article row: the Cursor constructor reads each field by column name and
 * toContentValues writes the same column names back, so a row read and then saved keeps its keys.
 * getTypeLabel and getCreatedDateText turn the stored type and timestamp into display text, and
 * each returns an empty string when there is nothing to show.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Article {

    private String articleId;
    private String categoryId;
    private String title;
    private String subtitle;
    private String articleUrlPath;
    private String thumbIconUrl;
    private String type;
    /**
     * Creation time in epoch milliseconds; getCreatedDateText treats zero or a negative value as
     * no date.
     */
    private long createdMillis;

    public Article(String articleId) {
        this.articleId = articleId;
    }

    /**
     * Column names here must stay in step with the keys in toContentValues; renaming one in only
     * one place breaks the round trip.
     */
    public Article(Cursor result) {
        articleId = CursorHelper.getString(result,"ArticleId");
        categoryId = CursorHelper.getString(result,"CategoryId");
        title = CursorHelper.getString(result,"Title");
        subtitle = CursorHelper.getString(result,"Subtitle");
        articleUrlPath = CursorHelper.getString(result,"ArticleUrlPath");
        thumbIconUrl = CursorHelper.getString(result,"ThumbIconUrl");
        type = CursorHelper.getString(result,"Type");
        createdMillis = CursorHelper.getLong(result,"CreatedMillis");
    }

    public String getArticleId() {
        return articleId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getArticleUrlPath() {
        return articleUrlPath;
    }

    public void setArticleUrlPath(String articleUrlPath) {
        this.articleUrlPath = articleUrlPath;
    }

    public String getThumbIconUrl() {
        return thumbIconUrl;
    }

    public void setThumbIconUrl(String thumbIconUrl) {
        this.thumbIconUrl = thumbIconUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    /**
     * Returns a localized label only for the type news_story; a null context, a null or empty type
     * and any other type all give an empty string.
     */
    public String getTypeLabel(Context context) {
        if (context == null || TextUtils.isEmpty(type)) {
            return "";
        }
        Resources res = context.getResources();
        switch (type) {
            case "news_story":
                return res.getString(R.string.news_type);
        }
        return "";
    }

    public String getCreatedDateText() {
        if (createdMillis <= 0L) {
            return "";
        }

        // The date is always rendered in the America/Chicago zone with the US locale, not the
        // device zone, so the same timestamp shows the same wall-clock time on every device.
        String timeZone = "America/Chicago";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone), Locale.US);
        cal.setTimeInMillis(createdMillis);
        return DateFormat.format(CollectionUtils.DATE_TIME_FORMAT, cal).toString();
    }

    /**
     * ThumbIconUrl and Type go through CursorHelper.putString while the other strings are put
     * directly; CreatedMillis is written even when it is zero.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();

        result.put("ArticleId", articleId);
        result.put("CategoryId", categoryId);
        result.put("Title", title);
        result.put("Subtitle", subtitle);
        result.put("ArticleUrlPath", articleUrlPath);
        CursorHelper.putString(result,"ThumbIconUrl", thumbIconUrl);
        CursorHelper.putString(result,"Type", type);
        result.put("CreatedMillis", createdMillis);

        return result;
    }

}
