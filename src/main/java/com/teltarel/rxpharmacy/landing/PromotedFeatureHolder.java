/*
 * Feature row for the landing list that reuses the sidebar row binding but takes the promoted icon
 * URL and icon resource, and adds an optional description line.
 */
package com.teltarel.rxpharmacy.landing;

import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Feature;

public class PromotedFeatureHolder extends SidebarFeatureHolder {
    private TextView descriptionView;
    
    public PromotedFeatureHolder(View view) {
        super(view);
        
        descriptionView = (TextView) view.findViewById(R.id.description);
    }

    @Override
    public void bind(Feature item, Integer color) {
        super.bind(item, color);
        
        if (item == null) {
            return;
        }

        // Cleared first so that a recycled row never keeps the previous feature's text.
        descriptionView.setText(null);
        
        int descriptionResId = item.getDescriptionResId();
        boolean hasDescription = descriptionResId > 0;
        
        if (hasDescription) {
            descriptionView.setText(descriptionResId);
        }
        // A resource id of 0 or less hides the line entirely.
        descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getFallbackIconRes(Feature item) {
        return item.getPromotedIconResId();
    }

    @Override
    protected String getImageUrl(Feature item) {
        return item.getPromotedIconUrl();
    }
}
