/*
 * Row holder that lets a result needing correction be tapped to open UpdateMedicationActivity for
 * its medication, and shows an edit hint on such rows.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;
import com.teltarel.rxpharmacy.model.Medication;

public class EditableRefillViewHolder extends BaseRefillViewHolder {

    /**
     * Reads item at click time, so it follows the latest bind; it does nothing without an item or
     * medication, outside an Activity context, or while the activity is finishing.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (item == null) {
                return;
            }
            Medication medication = item.getMedication();
            if (medication == null) {
                return;
            }
            Context context = view.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
            UpdateMedicationActivity.start(activity, medication, false);
        }
    };

    private View editMessageView;

    public EditableRefillViewHolder(View view) {
        super(view);
        editMessageView = view.findViewById(R.id.edit_message);
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        rootView.setOnClickListener(enabled ? editClickListener : null);
        // Set explicitly because clearing the listener does not clear the clickable state that an
        // earlier listener set.
        rootView.setClickable(enabled);
        editMessageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
