/*
 * Shows a reminder's dose times in a RecyclerView, one `DoseTriggerViewHolder` row per trigger.
 * The adapter keeps the list it is given rather than copying it, and each `setTriggers` call
 * redraws all rows.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;

import java.util.ArrayList;

public class DoseTriggerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DoseReminderTrigger> triggers;

    public DoseTriggerAdapter() {}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.dose_trigger_item, parent, false);
        return new DoseTriggerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DoseTriggerViewHolder) {
            bindTrigger((DoseTriggerViewHolder) holder, position);
        }
    }

    private void bindTrigger(DoseTriggerViewHolder holder, int position) {
        holder.bind(triggers.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so passing null clears the rows.
        return (triggers == null ? 0 : triggers.size());
    }

    /**
     * The reference is stored as given, so additions made later to the same list appear only after
     * `notifyDataSetChanged` runs, as it does on the next call here.
     */
    public void setTriggers(ArrayList<DoseReminderTrigger> triggers) {
        this.triggers = triggers;

        notifyDataSetChanged();
    }
}
