/*
 * Shows a list of refill results in a RecyclerView, inflating every row from one layout and
 * leaving the holder type to a subclass through createItemHolder. setMedications swaps in the list
 * and an editing flag and redraws every row, and each holder then gets its result and that flag in
 * bind.
 */
package com.teltarel.rxpharmacy.refill;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.RefillResult;

import java.util.ArrayList;

public abstract class RefillConfirmationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<RefillResult> medications;
    private boolean allowEditing;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.refill_confirmed_medication_item, parent, false);
        return createItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound, so a subclass must return a
        // BaseRefillViewHolder for rows to show data.
        if (holder instanceof BaseRefillViewHolder) {
            bindItem((BaseRefillViewHolder)holder, position);
        }
    }

    private void bindItem(BaseRefillViewHolder holder, int position) {
        RefillResult rx = medications.get(position);
        holder.bind(rx, allowEditing);
    }

    protected abstract BaseRefillViewHolder createItemHolder(View v);

    @Override
    public int getItemCount() {
        // Before setMedications runs, or after it is given null, the list shows no rows instead of
        // failing.
        return medications == null ? 0 : medications.size();
    }

    /**
     * Stores the list as given, so later changes to it appear only after another notify call.
     */
    public void setMedications(ArrayList<RefillResult> medications, boolean allowEditing) {
        this.medications = medications;
        this.allowEditing = allowEditing;
        notifyDataSetChanged();
    }

}
