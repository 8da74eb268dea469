/*
 * Shows the stored reminders in a RecyclerView, one `ReminderViewHolder` row per reminder. The
 * adapter keeps the list it is given rather than copying it, and `setReminders` redraws every row.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Reminder> reminders;

    public ReminderAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.reminder_item, parent, false);
        return new ReminderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReminderViewHolder) {
            bindReminder((ReminderViewHolder) holder, position);
        }
    }

    private void bindReminder(ReminderViewHolder holder, int position) {
        holder.bind(reminders.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (reminders == null ? 0 : reminders.size());
    }

    /**
     * Passing null clears every row. The list is stored as given, not copied.
     */
    public void setReminders(ArrayList<Reminder> reminders) {
        this.reminders = reminders;

        notifyDataSetChanged();
    }
}
