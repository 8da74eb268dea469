/*
 * Holds one dose-time row: its text comes from the bound trigger, and its delete button sends that
 * trigger to the screen. The click goes to the view's context only when it implements
 * `DoseTriggerDeleteListener`, as `AbstractEditReminderActivity` does; other contexts ignore it.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;

/**
 * ViewHolder for a single dose reminder trigger.
 */
public class DoseTriggerViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private DoseReminderTrigger trigger;
    private TextView doseTimeView;

    public DoseTriggerViewHolder(View itemView) {
        super(itemView);

        // The application context is kept for formatting the time. The click handler uses the
        // view's own context instead, since only an activity can be the listener.
        context = itemView.getContext().getApplicationContext();

        doseTimeView = (TextView) itemView.findViewById(R.id.dose_time);

        View deleteButton = itemView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = v.getContext();
                // A context that does not listen makes the click do nothing, with no message.
                if (!(context instanceof DoseTriggerDeleteListener)) {
                    return;
                }

                // Tell observer - if any - to delete the trigger.
                ((DoseTriggerDeleteListener) context).onDelete(trigger);
            }
        });
    }

    public void bind(DoseReminderTrigger trigger) {
        this.trigger = trigger;

        // A null trigger clears the text. The delete button would then pass null to the listener.
        String text = (trigger == null ? null : trigger.formatTriggerTime(context));
        doseTimeView.setText(text);
    }

    public interface DoseTriggerDeleteListener {
        void onDelete(DoseReminderTrigger trigger);
    }
}
