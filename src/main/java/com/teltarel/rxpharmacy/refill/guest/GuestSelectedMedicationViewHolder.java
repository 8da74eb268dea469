/*
 * Binds a guest refill's selected medication. On delete it runs the base handling first, then
 * removes the holder's medication from the shared GuestRefillSession instance.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.rxpharmacy.refill.SelectedMedicationViewHolder;

public class GuestSelectedMedicationViewHolder extends SelectedMedicationViewHolder {

    public GuestSelectedMedicationViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void onDeleteClicked(View view) {
        super.onDeleteClicked(view);
        GuestRefillSession.getInstance()
                .removeMedication(view.getContext(), medication);
    }
}
