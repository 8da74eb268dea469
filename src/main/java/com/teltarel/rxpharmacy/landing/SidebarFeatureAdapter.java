/*
 * Lists features with one row layout, tinting each row with the pharmacy's primary color when a
 * pharmacy is set. LandingAdapter extends it, sharing the protected items and pharmacy fields. It
 * overrides toDataPosition and the row count to place extra rows ahead of the features.
 */
package com.teltarel.rxpharmacy.landing;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.Pharmacy;

import java.util.ArrayList;

public class SidebarFeatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected ArrayList<Feature> items;
    protected Pharmacy pharmacy;
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sidebar_feature_item, parent, false);
        return new SidebarFeatureHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SidebarFeatureHolder) {
            bindFeature((SidebarFeatureHolder) holder, position);
        }
    }

    private void bindFeature(SidebarFeatureHolder holder, int position) {
        // A null pharmacy passes a null color, so the holder leaves its tint as it is.
        Integer primaryColor = pharmacy != null ? pharmacy.getPrimaryColor() : null;
        holder.bind(items.get(toDataPosition(position)), primaryColor);
    }

    /**
     * Identity mapping here; subclasses shift list positions to item indices.
     */
    protected int toDataPosition(int position) {
        return position;
    }
    
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
    
    public void setItems(ArrayList<Feature> items) {
        this.items = items;

        notifyDataSetChanged();        
    }
}
