package com.teltarel.rxpharmacy.location;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationSelection;

import java.util.ArrayList;

/**
 * Adapter for the list of pharmacy locations.
 */
public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private PharmacyLocation selectedLocation;
    private ArrayList<PharmacyLocation> locations;

    /* Implement RecyclerView.Adapter methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the location cell layout.
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item, parent, false);

        // Return the view holder.
        return new LocationViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LocationViewHolder) {
            bindLocation((LocationViewHolder)holder, position);
        }
    }

    private void bindLocation(LocationViewHolder holder, int position) {
        // Only called for positions below getItemCount, so a null list is never indexed here.
        PharmacyLocation location = locations.get(position);

        // Figure out whether the current location is selected.
        boolean isSelected = (selectedLocation != null)
                && selectedLocation.getLocationId().equals(location.getLocationId());

        // Bind the location.
        holder.bind(location, isSelected);
    }

    @Override
    public int getItemCount() {
        return (locations == null) ? 0 : locations.size();
    }

    /**
     * Sets the data for the adapter.
     */
    public void setLocationSelection(LocationSelection data) {
        // Bind the location data.
        selectedLocation = (data == null) ? null : data.getSelectedLocation();
        // Null data clears both the selection and the list, leaving an empty list.
        locations = (data != null) ? data.getLocations() : null;

        // Notify the adapter.
        notifyDataSetChanged();
    }
}
