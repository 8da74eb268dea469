/*
 * Builds the landing list on top of the sidebar feature adapter: row 0 is the pharmacy logo, row 1
 * is the promotion when one is set, and the remaining rows are promoted features read from the
 * inherited item list. setData fills the items, pharmacy and promotion; until it is called only
 * the logo row exists. The logo holder is kept in a field so that setData, setSavedState and
 * saveState can reach it after it is created. The saved bundle is kept as well, so a logo holder
 * created later still restores from it.
 */
package com.teltarel.rxpharmacy.landing;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Promotion;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.Pharmacy;

import java.util.ArrayList;

public class LandingAdapter extends SidebarFeatureAdapter {
    private Bundle savedState;
    
    private LogoHolder logoHolder;
    private Promotion promotion;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        
        View view; 
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.landing_logo_item, parent, false); 
                logoHolder = new LogoHolder(view);
                // Restore runs before bindLogo so the loader's changed flag is already in place
                // when the first file load decides whether to skip the memory cache.
                logoHolder.restoreState(savedState);
                logoHolder.bindLogo(pharmacy);
                return logoHolder;

            case 1:
                view = inflater.inflate(R.layout.landing_promotion_item, parent, false);
                return new PromotionHolder(view);

            default:
                view = inflater.inflate(R.layout.landing_promoted_item, parent, false);
                return new PromotedFeatureHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Of the holders made here only PromotedFeatureHolder is a SidebarFeatureHolder, so the
        // parent binds feature rows and leaves the logo and promotion rows alone.
        super.onBindViewHolder(holder, position);
        
        if (holder instanceof PromotionHolder) {
            bindPromotion((PromotionHolder) holder, position);
        }
    }

    // 0: logo, 1: promotion (only when present), 2: promoted feature
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }

        if (position == 1 && promotion != null) {
            return 1;
        }

        return 2;
    }

    @Override
    public int getItemCount() {
        // The extra row is the logo, so a null item list gives a count of 1.
        int count = super.getItemCount() + 1;

        if (promotion != null) {
            count++;
        }

        return count;
    }

    // Skips the logo row and, if shown, the promotion row
    @Override
    protected int toDataPosition(int position) {
        // Example: with a promotion, list position 2 maps to item 0; without one, position 1 maps
        // to item 0.
        int dataPosition = position - 1;
        if (promotion != null) {
            dataPosition--;
        }

        return dataPosition;
    }
    
    private void bindPromotion(PromotionHolder holder, int position) {
        holder.bind(promotion);
    }

    public void setData(ArrayList<Feature> items, Pharmacy pharmacy, Promotion promotion) {
        this.items = items;
        this.pharmacy = pharmacy;
        this.promotion = promotion;

        // The existing logo row is rebound directly, because onBindViewHolder never binds it.
        if (logoHolder != null) {
            logoHolder.bindLogo(pharmacy);
        }

        notifyDataSetChanged();
    }

    public void setSavedState(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        if (logoHolder != null) {
            logoHolder.restoreState(savedInstanceState);
        }
    }

    public void saveState(Bundle outState) {
        if (logoHolder != null) {
            logoHolder.saveState(outState);
        }
    }
}
