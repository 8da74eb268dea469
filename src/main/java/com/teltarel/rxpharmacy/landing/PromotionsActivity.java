/*
 * Screen listing the promotions that PromotionListLoader returns, in a vertical RecyclerView.
 * onCreate finds the list, sets the toolbar title and starts loader 0, and each result replaces
 * the adapter's items. Each resume logs a page view.
 */
package com.teltarel.rxpharmacy.landing;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.db.loader.PromotionListLoader;
import com.teltarel.rxpharmacy.model.Promotion;

import java.util.ArrayList;

public class PromotionsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private PromotionsAdapter adapter;
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_promotions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.promotion_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        adapter = new PromotionsAdapter();
        recyclerView.setAdapter(adapter);

        setToolbarTitle(R.string.promotions_title);

        LoaderManager.LoaderCallbacks<ArrayList<Promotion>> loaderCallbacks
                = new LoaderManager.LoaderCallbacks<ArrayList<Promotion>>() {
            @Override
            public Loader<ArrayList<Promotion>> onCreateLoader(int id, Bundle args) {
                return new PromotionListLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<Promotion>> loader, ArrayList<Promotion> data) {
                // Each delivery, including a reload, swaps in the new list; a null list shows no
                // rows.
                adapter.setItems(data);
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<Promotion>> loader) {
            }
        };

        // initLoader reuses an existing loader with id 0, such as one kept across a configuration
        // change, instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not only when the screen is first created.
        Analytics.getInstance().logPageView("Promotions");
    }
}
