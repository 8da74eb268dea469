/*
 * Checks the news feed screen: setup empties the database, opens NewsActivity and waits for the
 * four seeded articles. Tests then narrow the list by a category chosen in a dialog, or open an
 * article in a WebView. The filter helper opens the dialog from the options menu and picks the
 * category by its label, and each test waits for the adapter count that this filter should give.
 */
package com.teltarel.rxpharmacy.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.model.Article;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The news feed from the news stand-in, the filter by category, and reading an article.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private NewsActivity activity;
    private RecyclerView list;

    @Before
    public void openFeed() {
        TestSupport.standIn();
        TestSupport.clearDatabase();
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        NewsFragment fragment = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.news_fragment);
        // The list belongs to the fragment's view, so it is looked up there rather than on the
        // activity.
        list = (RecyclerView) fragment.getView().findViewById(R.id.article_list);
        // The seed has four articles (three fit on the screen).
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    private String title(int row) {
        // Reads from laid-out children, so row must be one of the rows on screen, not just any
        // adapter position.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Picks a category by its name in the filter dialog. */
    private void filter(String name) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // The dialog is built after the menu click, so the test waits for an AlertDialog before
        // reading its list.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every item whose label equals name; a name that is not listed clicks nothing and
        // leaves the current filter unchanged.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (name.equals(choices.getAdapter().getItem(i))) {
                // With a null view, the index is passed as both the position and the id.
                choices.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void feedFiltersAndOpensArticle() {
        // Newest first.
        assertEquals("Get ready for flu season", title(0));

        filter("Medications");
        // Medications leaves two articles; waiting on the first title as well keeps the test from
        // reading rows before the adapter has rebound them.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2 && title(0).startsWith("Taking antibiotics"));
        assertEquals("Where to keep your medicines", title(1));

        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), started.getComponent().getClassName());
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, started).setup().get();
        WebView webView = (WebView) article.findViewById(R.id.webview);
        // The article screen loads the article's URL with hideBanner=true added as a query
        // parameter.
        assertEquals("http://localhost:18080/news/taking-antibiotics?hideBanner=true",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rowReboundToAnArticleWithoutThumbnailShowsNone() {
        ArticleViewHolder row = (ArticleViewHolder) list.findViewHolderForAdapterPosition(0);
        ImageView thumbnail = (ImageView) row.itemView.findViewById(R.id.thumbnail);
        // The first row's thumbnail loads asynchronously; waiting for a drawable makes sure the
        // row held an image before it is rebound.
        TestSupport.idleUntil(() -> thumbnail.getDrawable() != null);

        // bind reuses the same holder, so an article without a thumbnail must clear the old image
        // rather than keep it.
        row.bind(new Article("no-thumbnail"));
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void allShowsEveryCategoryAgain() {
        filter("Seasonal");
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // The All label comes from resources, so the test follows whatever text the app shows;
        // choosing it brings back all four articles, and the empty state stays hidden.
        filter(activity.getString(R.string.news_category_all));
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(activity.findViewById(R.id.empty_state).getVisibility() != android.view.View.VISIBLE);
    }
}
