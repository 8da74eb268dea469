package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.model.OpeningHours;

/**
 * Represents a row in the opening hours list.
 */
public class HoursViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView dayView;
    private TextView timeView;

    public HoursViewHolder(View root) {
        super(root);

        // Initialize the view.
        context = root.getContext().getApplicationContext();
        dayView = (TextView)root.findViewById(R.id.day);
        timeView = (TextView)root.findViewById(R.id.time);
    }

    /**
     * Binds an opening hours object to the view holder.
     */
    public void bind(OpeningHours hours) {
        // Get the field values.
        String day;
        String time;
        // A null entry clears both texts so a recycled row never shows the previous day's hours.
        if (hours != null) {
            day = hours.getDayName();
            time = hours.formatHours(context);
        } else {
            day = null;
            time = null;
        }

        // Bind the values to the views.
        dayView.setText(day);
        timeView.setText(time);
    }
}
