/*
 * Backs the results list with a replaceable list of pairs, inflating search_location_item for each
 * row and wrapping it in a SearchResultViewHolder. Binding passes the row position and the total
 * count on to the holder.
 */
package com.teltarel.rxpharmacy.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.RecordPair;

import java.util.ArrayList;

/**
 * RecyclerView Adapter for search result item
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // DataSet
    private ArrayList<RecordPair> results;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_location_item, parent, false);
        return new SearchResultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates SearchResultViewHolder, so this check passes for every
        // holder that adapter creates.
        if (holder instanceof SearchResultViewHolder) {
            bindItem((SearchResultViewHolder)holder, position);
        }
    }


    private void bindItem(SearchResultViewHolder holder, int position) {
        // The total count is passed along so that a selection can report it to analytics.
        holder.bind(position, results.get(position), getItemCount());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setResults(null) clears the list.
        return (null == results) ? 0 : results.size();
    }

    public void setResults(ArrayList<RecordPair> results) {
        // The list reference is stored as-is, not copied, and the full redraw covers any change in
        // size.
        this.results = results;
        notifyDataSetChanged();
    }

}
