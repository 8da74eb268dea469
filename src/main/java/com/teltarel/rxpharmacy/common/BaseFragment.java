/*
 * Template for list fragments. onCreateView inflates a shared layout, attaches the subclass's
 * adapter to the recycler, fills the empty state from the subclass's header, message and icon
 * resources, and makes the add button open the subclass's add activity. Once the activity exists,
 * loader 0 loads the PatientRecord through RxDataLoader. Each result is stored, handed to
 * onDataLoaded so the subclass can fill its adapter, and then the empty state is shown exactly
 * when the adapter has no items.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PatientRecord;

/**
 * A list of the stored record's items (profiles, medications, addresses) with an add button, and an
 * empty state (header, message, icon) while the list has no rows.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected RecyclerView recyclerView;
    protected PatientRecord patientRecord;
    // A hidden busy spinner over the list, also the anchor of snackbars.
    protected View anchorView;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View emptyState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach because the layout manager, the add intent and the RxDataLoader are
        // all built with it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_base_list, container, false);
        anchorView = root.findViewById(R.id.loading_spinner);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // createAdapter is called once each time the view is created, and this same adapter
        // instance decides the empty state after every load.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        emptyState = root.findViewById(R.id.empty_state);
        ((TextView) root.findViewById(R.id.header)).setText(getHeaderRes());
        ((TextView) root.findViewById(R.id.message)).setText(getMessageRes());
        ((ImageView) root.findViewById(R.id.icon)).setImageResource(getIconRes());

        root.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, getAddActivityClass()));
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts in onActivityCreated, after onCreateView has set up the views, because
        // its callback uses both emptyState and adapter.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data) {
                patientRecord = data;
                // onDataLoaded runs before the count check, so the subclass must have updated its
                // adapter by the time it returns or the empty state will be wrong.
                onDataLoaded(data);
                emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
            }
        });
    }

    protected Activity getHostActivity() {
        return getActivity();
    }

    protected abstract RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter();

    protected abstract void onDataLoaded(PatientRecord data);

    protected abstract Class<?> getAddActivityClass();

    protected abstract int getHeaderRes();

    protected abstract int getMessageRes();

    protected abstract int getIconRes();
}
