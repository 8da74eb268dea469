/*
 * Shows one medication as a single label and forwards taps on an optional delete button to an
 * overridable hook.
 */
package com.teltarel.rxpharmacy.refill;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Medication;

public class SelectedMedicationViewHolder extends RecyclerView.ViewHolder {
	protected Medication medication;
	private TextView labelView;

	public SelectedMedicationViewHolder(View view) {
		super(view);
		labelView = (TextView) view.findViewById(R.id.medication_label);
		View deleteButton = view.findViewById(R.id.delete_button);
		// Layouts without a delete button simply get no listener.
		if (deleteButton != null) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteClicked(v);
				}
			});
		}
	}

	public void bind(Medication medication) {
		this.medication = medication;
		// Example: name X with number 12 gives "X - 12", name only gives "X - " with the
		// separator, number only gives "12", and a null medication gives an empty label.
		String label = "";
		if (medication != null) {
			String rxName = medication.getRxName();
			String rxNumber = medication.getRxNumber();
			if (!TextUtils.isEmpty(rxName)) {
				label += rxName;
				label += " - ";
			}
			if (!TextUtils.isEmpty(rxNumber)) {
				label += rxNumber;
			}
		}
		labelView.setText(label);
	}

	/**
	 * Empty by default; overrides can read medication from the latest bind.
	 */
	protected void onDeleteClicked(View v) {
	}
}
