/*
 * Binds a caller-supplied list of medications into rows inflated from medication_item.
 * setMedications swaps the whole list and redraws every row, and a null list shows no rows.
 */
package com.teltarel.rxpharmacy.medication;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Medication;

import java.util.ArrayList;

/**
 * RecyclerView adapter over a list of Medication items, each shown through
 * MedicationViewHolder.
 */
public class MedicationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied; changes the caller makes to this list appear only after
     * another setMedications call or notify.
     */
    private ArrayList<Medication> medications;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.medication_item, parent, false);
        return new MedicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MedicationViewHolder) {
            bindMedication((MedicationViewHolder) holder, position);
        }
    }

    private void bindMedication(MedicationViewHolder holder, int position) {
        Medication medication = medications.get(position);
        // A null entry in the list is passed on as is, and bind then blanks the row.
        holder.bind(medication);
    }

    @Override
    public int getItemCount() {
        return (medications == null) ? 0 : medications.size();
    }

    public void setMedications(ArrayList<Medication> medications) {
        this.medications = medications;
        // Full refresh: every visible row is rebound, without per-item change animations.
        notifyDataSetChanged();
    }
}
