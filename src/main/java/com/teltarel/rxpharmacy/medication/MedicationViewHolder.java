/*
 * Shows one medication's Rx number, name and profile name in a list row, and opens the update
 * screen for it when tapped. bind stores the medication that the click listener reads at tap time,
 * so a recycled holder opens the item it last displayed.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;

public class MedicationViewHolder extends RecyclerView.ViewHolder {

    private TextView rxNumberView;
    private TextView rxNameView;
    private TextView profileNameView;
    private Medication medication;

    public MedicationViewHolder(View itemView) {
        super(itemView);
        rxNumberView = (TextView) itemView.findViewById(R.id.rx_number);
        rxNameView = (TextView) itemView.findViewById(R.id.rx_name);
        profileNameView = (TextView) itemView.findViewById(R.id.profile_name);

        // The listener is set once per holder and reads the medication field only when a click
        // happens, not at construction.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Only an Activity context can start the update screen here; any other context
                // ignores the tap.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }

                UpdateMedicationActivity.start(activity, medication);
            }
        });
    }

    public void bind(Medication medication) {
        this.medication = medication;

        // These start as null so that a null medication or profile clears text left over from the
        // item this holder showed before.
        String rxNumber = null;
        String rxName = null;
        String profileName = null;

        if (medication != null) {
            rxNumber = medication.getRxNumber();
            rxName = medication.getRxName();
            Profile profile = medication.getProfile();
            if (profile != null) {
                profileName = profile.getFullName();
            }
        }

        rxNumberView.setText(rxNumber);
        rxNameView.setText(rxName);
        profileNameView.setText(profileName);
        // Only the name view collapses when empty; the number and profile views stay visible even
        // with no text.
        rxNameView.setVisibility(TextUtils.isEmpty(rxName) ? View.GONE : View.VISIBLE);
    }

    public Medication getMedication() {
        return medication;
    }
}
