/*
 * Backs the pharmacy location spinner. It holds PharmacyLocation items, renders each as its name
 * in both the closed and drop-down layouts, and lets callers replace the whole list at once.
 * Unlike the delivery adapter it keeps no placeholder item, so an empty or null list leaves the
 * spinner with no items.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Pharmacy location spinner adapter.
 */
public class LocationAdapter extends ArrayAdapter<PharmacyLocation> {

    public LocationAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<PharmacyLocation>());

        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
    }

    /**
     * Reuses a recycled row when one is offered and inflates the given layout only otherwise; both
     * layouts must contain the spinner_text view.
     */
    private View createView(int position, View convertView, ViewGroup parent, int layout) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.spinner_text);

        PharmacyLocation item = getItem(position);

        // A null entry renders as an empty label instead of failing.
        String name = item == null ? "" : item.getName();
        label.setText(name);

        return convertView;
    }

    /**
     * Set the list of locations to display in the spinner
     * @param locations Locations to show
     */
    public void setLocations(List<PharmacyLocation> locations) {
        // Clearing first means each call replaces the list and never appends; null or empty input
        // ends with zero items.
        clear();

        if(!CollectionUtils.isEmpty(locations)) {
            addAll(locations);
        }

        notifyDataSetChanged();
    }

}
