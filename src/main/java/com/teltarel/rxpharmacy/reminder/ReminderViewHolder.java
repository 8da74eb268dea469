/*
 * Shows one stored reminder in a list row and opens it for editing on tap. `bind` keeps the
 * reminder and fills the dose message, next dose, dose count and days from it, using the
 * application context for formatting. The refill line and its title show only when refill is
 * active. A null reminder blanks every field and hides the refill pair. The click handler reads
 * the field when tapped, so it always opens the reminder bound most recently.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Reminder;

/**
 * ViewHolder for a single reminder.
 */
public class ReminderViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private Reminder reminder;
    private TextView doseMessageView;
    private TextView doseView;
    private TextView refillView;
    private TextView refillTitleView;
    private TextView doseCountView;
    private TextView daysOfWeekView;

    public ReminderViewHolder(View itemView) {
        super(itemView);

        // The application context is kept for formatting text. The click handler uses the view's
        // own context, because launching needs an activity.
        context = itemView.getContext().getApplicationContext();

        doseMessageView = (TextView) itemView.findViewById(R.id.dose_message);
        doseView = (TextView) itemView.findViewById(R.id.dose);
        refillTitleView = (TextView) itemView.findViewById(R.id.refill_title);
        refillView = (TextView) itemView.findViewById(R.id.refill);
        doseCountView = (TextView) itemView.findViewById(R.id.number_of_doses);
        daysOfWeekView = (TextView) itemView.findViewById(R.id.days_of_week);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = v.getContext();
                // Taps from a non-activity context, or from an activity that is finishing, are
                // ignored.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }

                // Launch the edit activity.
                UpdateReminderActivity.startEditing(activity, reminder);
            }
        });
    }

    public void bind(Reminder reminder) {
        this.reminder = reminder;

        String doseMessage = null;
        String dose = null;
        String numberOfDoses = null;
        String daysOfWeek = null;
        String refill = null;
        boolean refillActive = false;
        // All text starts as null, so a null reminder sets every field to empty text and leaves
        // `refillActive` false.
        if (reminder != null) {
            refillActive = reminder.isRefillActive();
            doseMessage = reminder.getDoseMessage();
            dose = reminder.getNextDoseText(context);
            numberOfDoses = reminder.getDoseCountText(context);
            daysOfWeek = reminder.getDaysText(context);
            refill = reminder.getNextRefillText(context);
        }

        doseMessageView.setText(doseMessage);
        doseView.setText(dose);
        doseCountView.setText(numberOfDoses);
        daysOfWeekView.setText(daysOfWeek);
        refillView.setText(refill);

        // The refill text is set even when inactive, but both refill views are then GONE.
        int visibility = (refillActive ? View.VISIBLE : View.GONE);
        refillView.setVisibility(visibility);
        refillTitleView.setVisibility(visibility);
    }

    /**
     * Returns the reminder last passed to `bind`, or null if none was bound or null was bound.
     */
    public Reminder getReminder() {
        return reminder;
    }
}
