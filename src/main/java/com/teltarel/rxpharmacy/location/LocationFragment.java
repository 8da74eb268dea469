/*
 * Shows the pharmacy's locations in a vertical list that a loader fills. onAttach keeps the
 * application context. onCreateView builds the RecyclerView and its LocationAdapter.
 * onActivityCreated then starts the loader and hands each non-null result to that adapter. Because
 * onCreateView runs before onActivityCreated, the adapter already exists when results arrive. Each
 * resume logs a "Locations" page view.
 */
package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.model.LocationSelection;

/**
 * Displays the pharmacy's locations, with its default location selected.
 */
public class LocationFragment extends Fragment {
    /**
     * The application context is kept rather than the attached activity, so the layout manager and
     * loader built from it do not hold the activity.
     */
    private Context appContext;

    // Declare UI elements.
    private RecyclerView locationList;
    /**
     * Created in onCreateView and later read from the loader callback, which relies on the view
     * being built first.
     */
    private LocationAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout.
        View root = inflater.inflate(R.layout.fragment_location, container, false);

        // Set up the list.
        locationList = (RecyclerView)root.findViewById(R.id.location_list);
        // Vertical and not reversed, so locations appear top to bottom in the order the loader
        // returns them.
        locationList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
        adapter = new LocationAdapter();
        locationList.setAdapter(adapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load the location data.
        getLoaderManager().initLoader(9, null, new LoaderManager.LoaderCallbacks<LocationSelection>() {

            @Override
            public Loader<LocationSelection> onCreateLoader(int id, Bundle args) {
                // The loader is built from the application context kept in onAttach.
                return new LocationListLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<LocationSelection> loader, LocationSelection data) {
                // A null result is ignored, so the adapter keeps whatever it last showed instead
                // of being cleared.
                if (data == null) return;

                // Bind the data to the list.
                adapter.setLocationSelection(data);
            }

            // Reset leaves the adapter holding its last selection and locations.
            @Override
            public void onLoaderReset(Loader<LocationSelection> loader) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not only on first creation.
        Analytics.getInstance().logPageView("Locations");
    }
}
