/*
 * Binds one medication row of a guest refill. It shows either a read-only view or editable Rx
 * number and name fields, and the name field is an AutoCompleteTextView fed by a
 * MedicationNameAdapter. Each change in a field restarts that field's 500 ms CountDownTimer. Only
 * when the timer finishes is the field's current text copied onto the bound item's Medication and
 * passed to GuestRefillSession.updateMedication. Each field has its own timer, so typing in one
 * never delays or cancels the other's write.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.refill.BaseRefillViewHolder;

public class GuestMedicationViewHolder extends BaseRefillViewHolder {

    private View medicationContainer;
    private View editMedicationContainer;
    private MedicationNameAdapter medicationAdapter;

    private EditText rxNumberEdit;
    private AutoCompleteTextView rxNameEdit;

    /**
     * Both timers are created once in the constructor and reused. Restarting a timer is what
     * pushes its write further back while the user keeps typing.
     */
    private CountDownTimer rxNumberTimer;
    private CountDownTimer rxNameTimer;

    public GuestMedicationViewHolder(View itemView) {
        super(itemView);

        medicationContainer = itemView.findViewById(R.id.medication_container);
        editMedicationContainer = itemView.findViewById(R.id.edit_medication_container);
        rxNumberEdit = (EditText) itemView.findViewById(R.id.edit_rx_number);
        rxNameEdit = (AutoCompleteTextView) itemView.findViewById(R.id.edit_rx_name);

        medicationAdapter = new MedicationNameAdapter(itemView.getContext());
        rxNameEdit.setAdapter(medicationAdapter);

        // Duration and interval are both 500 ms, so onTick has no work to do and only onFinish
        // matters. Example: keys pressed at 0, 200 and 400 ms each restart the timer, and the
        // single write happens at 900 ms.
        rxNumberTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // If the row has no bound item or medication when the timer fires, the typed text
                // is dropped and the session is not updated.
                if (item == null) {
                    return;
                }

                Medication prescription = item.getMedication();
                if (prescription == null) {
                    return;
                }

                // The text is read when the timer finishes, not at the keystroke, so the latest
                // value is the one stored.
                prescription.setRxNumber(rxNumberEdit.getText().toString());
                GuestRefillSession.getInstance().updateMedication(prescription);
            }
        };

        rxNameTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (item == null) {
                    return;
                }

                Medication prescription = item.getMedication();
                if (prescription == null) {
                    return;
                }

                prescription.setRxName(rxNameEdit.getText().toString());
                GuestRefillSession.getInstance().updateMedication(prescription);
            }
        };

        rxNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling before starting means only the last change in a burst reaches
                // onFinish.
                rxNumberTimer.cancel();
                rxNumberTimer.start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rxNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name field has its own timer, separate from the Rx number timer.
                rxNameTimer.cancel();
                rxNameTimer.start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void setActionsEnabled(boolean enabled) {
        // Exactly one of the two containers is visible: the edit fields when actions are enabled,
        // the read-only view otherwise.
        medicationContainer.setVisibility(enabled ? View.GONE : View.VISIBLE);
        editMedicationContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindTexts(String rxNumber, String rxName) {
        super.bindTexts(rxNumber, rxName);
        // setText fires the TextWatchers above, so binding also restarts both timers. About 500 ms
        // later the same values are written back into the session unless the user types first.
        rxNumberEdit.setText(rxNumber);
        rxNameEdit.setText(rxName);
    }
}
