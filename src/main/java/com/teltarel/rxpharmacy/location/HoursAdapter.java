package com.teltarel.rxpharmacy.location;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.model.OpeningHours;

import java.util.ArrayList;

/**
 * Adapter bound to a list of opening hours.
 */
public class HoursAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<OpeningHours> hours;

    /* Implement RecyclerView.Adapter methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the hours cell layout.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_item, parent, false);

        // Return the view holder.
        return new HoursViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HoursViewHolder) {
            bindHours((HoursViewHolder)holder, position);
        }
    }

    private void bindHours(HoursViewHolder holder, int position) {
        // Position comes from the row count, so it is always within the list bounds.
        holder.bind(hours.get(position));
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until hours are set, so an unbound adapter never reads the null list.
        return (hours == null) ? 0 : hours.size();
    }

    /**
     * Sets the hours for the adapter.  Old hours will be replaced.
     */
    public void setHours(ArrayList<OpeningHours> hours) {
        // The list is held by reference, not copied; changing it later without calling this again
        // leaves the rows stale.
        this.hours = hours;

        // Notify the adapter.
        notifyDataSetChanged();
    }
}
