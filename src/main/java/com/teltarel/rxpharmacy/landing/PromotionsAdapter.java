/*
 * Plain single-type adapter over a promotion list. Each row is a PromotionHolder built without a
 * click listener, so rows on the promotions screen do not open that screen again.
 */
package com.teltarel.rxpharmacy.landing;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Promotion;

import java.util.ArrayList;

public class PromotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Promotion> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Reuses the landing promotion layout.
        View view = inflater.inflate(R.layout.landing_promotion_item, parent, false); 
        return new PromotionHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionHolder) {
            bindPromotion((PromotionHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Until setItems receives a list, the adapter shows no rows.
        return items == null ? 0 : items.size();
    }
    
    private void bindPromotion(PromotionHolder holder, int position) {
        holder.bind(items.get(position));
    }
    
    public void setItems(ArrayList<Promotion> items) {
        // The list is kept by reference, and every row is redrawn.
        this.items = items;

        notifyDataSetChanged();
    }
}
