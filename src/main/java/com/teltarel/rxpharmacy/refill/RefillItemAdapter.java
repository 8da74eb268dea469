/*
 * Confirmation adapter whose rows use EditableRefillViewHolder, making correction-needed rows
 * editable.
 */
package com.teltarel.rxpharmacy.refill;

import android.view.View;

public class RefillItemAdapter extends RefillConfirmationAdapter {

    @Override
    protected BaseRefillViewHolder createItemHolder(View view) {
        return new EditableRefillViewHolder(view);
    }
}
