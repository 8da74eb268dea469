/*
 * Adapts the selected-medication list to the guest refill flow. Rows come from the guest item
 * layout and are bound by GuestSelectedMedicationViewHolder, whose delete also updates the guest
 * refill session.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;
import com.teltarel.rxpharmacy.refill.SelectedMedicationViewHolder;

public class GuestMedicationAdapter extends SelectedMedicationAdapter {

    @Override
    protected SelectedMedicationViewHolder createViewHolder(View view) {
        return new GuestSelectedMedicationViewHolder(view);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.guest_refill_selected_medication_item;
    }
}
