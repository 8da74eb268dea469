/*
 * RecyclerView adapter that lists medications as SelectedMedicationViewHolder rows; subclasses may
 * swap the row layout and holder through getItemLayoutId and createViewHolder. setMedications
 * replaces the list and rebinds every row.
 */
package com.teltarel.rxpharmacy.refill;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Medication;

import java.util.ArrayList;

public class SelectedMedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Medication> medications;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(getItemLayoutId(), parent, false);
		return createViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Holders of any other type are left unbound.
		if (holder instanceof SelectedMedicationViewHolder) {
			SelectedMedicationViewHolder viewHolder = (SelectedMedicationViewHolder) holder;
			bindViewHolder(viewHolder, position);
		}
	}

	protected int getItemLayoutId() {
		return R.layout.refill_selected_medication_item;
	}

	protected SelectedMedicationViewHolder createViewHolder(View view) {
		return new SelectedMedicationViewHolder(view);
	}

	private void bindViewHolder(SelectedMedicationViewHolder viewHolder, int position) {
		// medications is non-null here because getItemCount reports 0 for a null list, so no
		// position gets bound.
		Medication item = medications.get(position);
		viewHolder.bind(item);
	}

	@Override
	public int getItemCount() {
		return medications == null ? 0 : medications.size();
	}

	public void setMedications(ArrayList<Medication> medications) {
		// Kept by reference, not copied; notifyDataSetChanged rebinds all rows since no finer
		// change is reported.
		this.medications = medications;
		notifyDataSetChanged();
	}
}
