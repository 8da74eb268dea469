/*
 * Lets the user type a search query, sends it as a LocationsRequest through the shared
 * RequestManager queue, and lists the returned location pairs through SearchResultAdapter.
 * performSearch and updateEmptyState share the spinner, empty-state text and list views, so
 * exactly one of them ends up visible after each search. On creation a RxDataLoader reads the
 * stored PatientRecord, and the screen finishes as soon as that record carries a pharmacy id. Back
 * moves the whole task to the background instead of finishing this activity.
 */
package com.teltarel.rxpharmacy.search;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.DeviceUtils;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.RecordPair;
import com.teltarel.rxpharmacy.request.LocationsRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Allows the user to enter a postal code and returns a list of
 * nearby pharmacy locations.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Shows either the no-results or the network-error text; updateEmptyState picks the text and
     * the visibility together.
     */
    private TextView emptyStateView;
    private EditText searchInput;
    private View searchButton;
    private View loadingSpinner;
    /**
     * logoView and greetingLabel are hidden, and resultsTitle shown, only after a successful
     * response; nothing in this class shows them again.
     */
    private View logoView;
    private View greetingLabel;
    private View resultsTitle;
    private RecyclerView resultsList;
    /**
     * The adapter's item count is what updateEmptyState reads, so it must hold the latest results
     * before that method runs.
     */
    private SearchResultAdapter adapter;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Allow any orientation on tablets
        if (DeviceUtils.isTablet(getApplicationContext())) {
            // On other devices the activity keeps whatever orientation it already has.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        resultsList = (RecyclerView) findViewById(R.id.location_list);
        emptyStateView = (TextView) findViewById(R.id.empty_state);
        loadingSpinner = findViewById(R.id.loading_spinner);
        logoView = findViewById(R.id.logo);
        greetingLabel = findViewById(R.id.greeting_label);
        resultsTitle = findViewById(R.id.results_title);
        searchInput = (EditText) findViewById(R.id.input);
        searchButton = findViewById(R.id.search_button);

        // Vertical and not reversed, so the first result is at the top.
        resultsList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new SearchResultAdapter();
        resultsList.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        // Search when the keyboard action is triggered
        KeyboardUtils.setActionCallback(searchInput, new KeyboardUtils.ActionCallback() {
            @Override
            public void onAction() {
                performSearch();
            }
        });

        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtils.hideKeyboard(SearchActivity.this, searchInput);
                // Returning false leaves the touch unconsumed, so the list still scrolls while the
                // keyboard is dismissed.
                return false;
            }
        });

        // Close this screen if a pharmacy is already stored locally
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {

            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord session) {
                // With no stored record or no pharmacy, the user stays on this screen to pick one.
                if (null == session) {
                    return;
                }
                Pharmacy pharmacy = session.getPharmacy();
                if (null == pharmacy) {
                    return;
                }
                String pharmacyId = pharmacy.getPharmacyId();
                if (null != pharmacyId) {
                    // Any non-null id finishes the screen, an empty string included.
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {

            }
        });
    }

    @Override
    protected void onResume() {
        // The screen view is sent only while isTrackingEnabled() returns false, unlike the other screens,
        // which track unconditionally.
        super.onResume();
        // Track screen views in analytics
        if (! Analytics.getInstance().isTrackingEnabled()) {
            Analytics.getInstance().logPageView("Find a Pharmacy");
        }
    }

    /**
     * The spinner is shown before the query is checked, so the empty-query branch has to hide it
     * again.
     */
    private void performSearch() {
        emptyStateView.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);

        KeyboardUtils.hideKeyboard(this, searchInput);

        // Final so that both listener callbacks can log the same query text.
        final String query = searchInput.getText().toString();
        // Null or empty input sends no request: the results are cleared and, with a count of 0,
        // the no-results message is shown.
        if (TextUtils.isEmpty(query)) {
            loadingSpinner.setVisibility(View.GONE);
            adapter.setResults(null);
            updateEmptyState(false);
            return;
        }

        LocationsRequest request = new LocationsRequest(
                getApplicationContext(),
                query,
                new RxJsonRequest.Listener<ArrayList<RecordPair>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Track failed attempt to get list of locations in analytics
                        HashMap<String, Object> data = new HashMap<>();
                        // The adapter is not cleared on error, so with 3 results left from an
                        // earlier search updateEmptyState sees a count of 3, shows the old list
                        // and keeps the error text hidden.
                        data.put("Success", false);
                        data.put("Postal Code", query);
                        Analytics.getInstance().logSystemEventWithParams("App Search Locations", data);

                        loadingSpinner.setVisibility(View.GONE);
                        updateEmptyState(true);
                    }

                    @Override
                    public void onResponse(ArrayList<RecordPair> pairs) {
                        // Track successful attempt to get locations in analytics
                        int resultCount = (pairs == null) ? 0 : pairs.size();
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("Postal Code", query);
                        data.put("Result Count", resultCount);
                        data.put("Success", true);
                        Analytics.getInstance().logSystemEventWithParams("App Search Locations", data);

                        loadingSpinner.setVisibility(View.GONE);
                        // Null pairs give a count of 0, so the next call shows the no-results
                        // message.
                        adapter.setResults(pairs);
                        updateEmptyState(false);

                        // Update elements on top of list
                        logoView.setVisibility(View.GONE);
                        greetingLabel.setVisibility(View.GONE);
                        resultsTitle.setVisibility(View.VISIBLE);
                    }
                }
        );

        // The callbacks above run later, once the queued request completes.
        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), request);
    }

    @Override
    public void onBackPressed() {
        // Go to background instead of closing the app
        this.moveTaskToBack(true);
    }

    /**
     * Visibility depends only on the adapter count, and isError only selects the text; for
     * example, 0 results with isError false shows search_no_results and hides the list.
     */
    private void updateEmptyState(boolean isError) {
        int resultCount = adapter.getItemCount();
        boolean hasResults = resultCount > 0;
        int emptyStateVisibility = hasResults ? View.GONE : View.VISIBLE;
        int listVisibility = hasResults ? View.VISIBLE : View.GONE;
        int message = isError ? R.string.search_network_error : R.string.search_no_results;

        emptyStateView.setText(message);
        emptyStateView.setVisibility(emptyStateVisibility);
        resultsList.setVisibility(listVisibility);
    }

}
