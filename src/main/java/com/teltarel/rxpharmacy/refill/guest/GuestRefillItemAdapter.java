/*
 * Supplies GuestMedicationViewHolder rows, so confirmation items get the guest Rx fields and their
 * delayed session updates.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.rxpharmacy.refill.BaseRefillViewHolder;
import com.teltarel.rxpharmacy.refill.RefillConfirmationAdapter;

public class GuestRefillItemAdapter extends RefillConfirmationAdapter {

    @Override
    protected BaseRefillViewHolder createItemHolder(View itemView) {
        return new GuestMedicationViewHolder(itemView);
    }
}
