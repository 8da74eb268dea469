/*
 * Shows the news feed and a category filter. Two paths run side by side: loadArticles sends a
 * NewsArticleRequest for the current category and only drives the spinner, while a loader with id
 * 8, built for that category, delivers the ContentBundle whose articles fill the list and whose
 * categories feed the filter dialog. Choosing a category sets the category field, restarts the
 * loader and sends a new request. When a bundle is null or has no categories, category requests
 * are resent, up to RETRY_MAX_COUNT over the fragment's life.
 */
package com.teltarel.rxpharmacy.news;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.ContentBundle;
import com.teltarel.rxpharmacy.request.NewsArticleRequest;
import com.teltarel.rxpharmacy.request.NewsCategoryRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.android.volley.VolleyError;

import java.util.ArrayList;

/**
 * The NewsFragment displays the feed of articles.
 */
public class NewsFragment extends Fragment {

    /**
     * onCreate sends with retryCount 0; misses raise it to 1 through 4 and each sends again, the
     * fifth miss makes it 5 and stops, so at most five category requests go out, and nothing but a
     * new onCreate resets the count.
     */
    private static final int RETRY_MAX_COUNT = 5;

    private RecyclerView articleList;
    private View loadingSpinner;
    private View emptyView;

    private ArticleAdapter adapter;
    /**
     * Set in onAttach; onCreate and every later callback rely on it being there.
     */
    private Context appContext;

    /**
     * Latest bundle from the loader, null before the first delivery or after a null one; the
     * dialog reads its categories.
     */
    private ContentBundle feed;
    /**
     * Current filter, null meaning all categories; read by onCreateLoader and NewsArticleRequest,
     * so it must be set before either is made.
     */
    private Category category;

    private int retryCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        retryCount = 0;
        // Sent before any view exists; its listener ignores the outcome, so categories reach this
        // fragment only through the loader's bundle.
        requestCategories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        articleList = (RecyclerView) rootView.findViewById(R.id.article_list);
        emptyView = rootView.findViewById(R.id.empty_state);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(appContext,
                        LinearLayoutManager.VERTICAL,
                        false);
        articleList.setLayoutManager(layoutManager);
        adapter = new ArticleAdapter();
        articleList.setAdapter(adapter);

        // Shows the spinner at once; it stays until the request answers, with success or error.
        loadArticles();

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Same id as in reloadWithCategory, so a restart replaces this loader rather than adding a
        // second one.
        int loaderId = 8;
        // initLoader reuses an existing loader with this id if there is one, and creates it
        // through onCreateLoader otherwise.
        loaderManager.initLoader(loaderId, null, loaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().logPageView("News feed");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.news_menu, menu);

        Integer color = ThemeManager.getInstance().getIconColor();
        int iconColor;
        // With no theme color the icons are tinted white.
        if (color == null) {
            iconColor = Color.WHITE;
        } else {
            iconColor = color;
        }
        MenuItem menuItem;
        Drawable icon;
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            // Each icon is wrapped before tinting so DrawableCompat can apply the tint.
            icon = DrawableCompat.wrap(menuItem.getIcon());
            DrawableCompat.setTint(icon, iconColor);
            menuItem.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            showCategoryDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private LoaderManager.LoaderCallbacks<ContentBundle> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<ContentBundle>() {

        @Override
        public Loader<ContentBundle> onCreateLoader(int id, Bundle args) {
            return new NewsFeedLoader(appContext, category);
        }

        @Override
        public void onLoadFinished(Loader<ContentBundle> loader, ContentBundle data) {
            feed = data;
            // A null bundle clears the list and counts as a miss, asking for categories again
            // while retries remain.
            if (data == null) {
                retryCount++;
                requestCategories();
                adapter.setArticles(null);
                updateVisibility();
                return;
            }
            // Missing categories also count as a miss, but the articles in the bundle are still
            // shown.
            if (CollectionUtils.isEmpty(data.getCategories())) {
                retryCount++;
                requestCategories();
            }
            adapter.setArticles(data.getArticles());
            updateVisibility();
        }

        @Override
        public void onLoaderReset(Loader<ContentBundle> loader) {
            // Do nothing.
        }
    };

    private void showCategoryDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null || feed == null) {
            // The calling activity has been destroyed or the feed has not been fetched.
            return;
        }
        ArrayList<Category> categories = feed.getCategories();
        if (CollectionUtils.isEmpty(categories)) {
            // Alert the user that no categories had been found and exit.
            SnackbarHelper.showShort(activity, articleList, R.string.categories_not_found_message);
            return;
        }

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(appContext, R.layout.rx_spinner_dropdown_item);

        // Entry 0 is always the all-categories label, so dialog positions are category positions
        // plus one.
        categoryAdapter.add(appContext.getString(R.string.news_category_all));
        for (Category category : categories) {
            categoryAdapter.add(category.getName());
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.news_category_dialog_title);

        DialogInterface.OnClickListener categoryListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing category before restarting matters: onCreateLoader and the new request
                // both read it.
                if (which == 0) {
                    // All categories
                    category = null;
                    reloadWithCategory();
                    loadArticles();
                    return;
                }
                // The feed is read again at click time, since a loader delivery while the dialog
                // is open may have replaced it.
                if (feed == null) {
                    return;
                }
                ArrayList<Category> feedCategories = feed.getCategories();
                if (CollectionUtils.isEmpty(feedCategories)) {
                    return;
                }
                // Position 0 is "all", so category entries are shifted by one
                int index = which - 1;
                // For example, tapping the third row gives which 2 and index 1, the second
                // category; an index past the current list, possible if the feed changed, is
                // ignored.
                if (index < 0 || index >= feedCategories.size()) {
                    return;
                }
                category = feedCategories.get(index);
                reloadWithCategory();
                loadArticles();
            }
        };

        builder.setAdapter(categoryAdapter,  categoryListener);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Cancel, do nothing.
            }
        });
        AlertDialog alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
        Analytics.getInstance().logPanelView("News feed", "News categories");
    }

    /**
     * Restarting drops the old loader's data and builds a new one from the current category.
     */
    private void reloadWithCategory() {
        LoaderManager loaderManager = getLoaderManager();
        int loaderId = 8;
        loaderManager.restartLoader(loaderId, null, loaderCallbacks);
    }

    /**
     * Called from either request outcome, so the spinner clears even when the article request
     * fails.
     */
    private void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
        updateVisibility();
    }

    private void updateVisibility() {
        int itemCount = adapter.getItemCount();
        boolean hasItems = itemCount > 0;
        // The spinner counts as loading, so the empty state waits for the request to finish:
        // spinner shown with 0 items hides both views, spinner gone with 0 items shows the empty
        // view, and any items show the list whatever the spinner.
        boolean isLoading = loadingSpinner.getVisibility() == View.VISIBLE;
        boolean showEmpty = !isLoading && !hasItems;
        int emptyVisibility = showEmpty ? View.VISIBLE : View.GONE;
        int articleVisibility = hasItems ? View.VISIBLE : View.GONE;
        emptyView.setVisibility(emptyVisibility);
        articleList.setVisibility(articleVisibility);
    }


    private void loadArticles() {
        loadingSpinner.setVisibility(View.VISIBLE);
        NewsArticleRequest request
                = new NewsArticleRequest(appContext, category, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
            }

            @Override
            public void onResponse(Void response) {
                hideLoading();
            }
        });
        RequestManager.getInstance().addToRequestQueue(appContext, request);
    }

    private void requestCategories() {
        if (retryCount >= RETRY_MAX_COUNT) {
            return;
        }
        NewsCategoryRequest request
                = new NewsCategoryRequest(appContext, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Do nothing
            }

            @Override
            public void onResponse(Void response) {
                // Do nothing
            }
        });
        RequestManager.getInstance().addToRequestQueue(appContext, request);
    }
}
