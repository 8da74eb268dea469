package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.MedicationRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.UpdateMedicationRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits an existing prescription.
 */
public class UpdateMedicationActivity extends BaseMedicationActivity {

    // Declare members.
    private String medicationId;
    private Medication medication;

    /**
     * Starts the activity.
     */
    public static void start(Activity activity, Medication medication) {
        start(activity, medication, true);
    }

    /**
     * Starts the activity.
     */
    public static void start(Activity activity, Medication medication, boolean allowProfileSwitch) {
        // A missing medication or activity means nothing is launched at all.
        if ((medication == null) || (activity == null)) return;

        // Create the intent.
        Intent intent = new Intent(activity, UpdateMedicationActivity.class);

        // Add extras.
        intent.putExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID", medication.getMedicationId());
        // Profile switching defaults to on, both through the short overload and when the extra is
        // absent.
        intent.putExtra("rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", allowProfileSwitch);

        // Launch the Activity.
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Edit medication");
    }

    @Override
    protected boolean onCreateMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.update_medication_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_delete:
                showDeleteDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog() {
        if (patientRecord == null) return;

        // Get the account.
        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) return;

        // Prompt to delete the medication.
        DeleteMedicationDialog dialog = new DeleteMedicationDialog(this, account, medication, loadingSpinner);
        // After the delete the spinner goes back to INVISIBLE, and this activity finishes
        // once the delete succeeds.
        dialog.setHiddenVisibility(View.INVISIBLE);
        dialog.setFinishOnDelete(true);
        dialog.show();
    }

    /* Implement BaseMedicationActivity methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    protected Medication buildRecord() {
        return medication;
    }

    @Override
    protected MedicationRequest createSaveTask(
            Context context,
            PharmacyAccount account,
            Medication record,
            RxJsonRequest.Listener<Void> listener) {
        return new UpdateMedicationRequest(context, account, record, listener);
    }

    @Override
    protected void setupExtras() {
        // The profile views are found in the base onCreate before setupExtras runs, so they
        // can be changed here.
        super.setupExtras();

        Intent intent = getIntent();
        if (intent == null) return;

        // Get the medication ID.
        medicationId = intent.getStringExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID");

        // Get the allow profile switch flag.
        boolean allowProfileSwitch = intent.getBooleanExtra("rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", true);

        // Update the profile label.
        profileLabel.setText(allowProfileSwitch ? R.string.select_profile_label : R.string.profile_label);

        // Hide the spinner if the profile will remain the same.
        profileSpinner.setVisibility(allowProfileSwitch ? View.VISIBLE : View.GONE);

        // Show the profile name instead of the spinner if the profile will remain the same.
        profileNameView.setVisibility(allowProfileSwitch ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onLoadFinished() {
        super.onLoadFinished();

        // Clearing the medication makes later binds and saves skip this record.
        if (patientRecord == null) {
            medication = null;
            return;
        }

        // Get the list of prescriptions.
        ArrayList<Medication> prescriptions = patientRecord.getAllItems();
        // Closes the screen when there is no ID or nothing to search, because the edit cannot go
        // ahead.
        if (TextUtils.isEmpty(medicationId) || CollectionUtils.isEmpty(prescriptions)) {
            // There was no prescription ID passed in or there are no prescriptions.
            finish();
            return;
        }

        // Find the matching prescription.
        for (Medication prescription : prescriptions) {
            if (!medicationId.equals(prescription.getMedicationId())) continue;

            // Add a reference to the prescription.
            medication = prescription;
            break;
        }

        // An ID that is not among the loaded prescriptions also closes the screen.
        if (medication == null) {
            // The medication was not found.
            finish();
            return;
        }
    }

    @Override
    protected void onMedicationLoaded() {
        super.onMedicationLoaded();

        if (patientRecord == null || medication == null) return;

        // Bind the medication data.
        rxNumberField.setText(TextUtils.isEmpty(scannedBarcode) ? medication.getRxNumber() : scannedBarcode);
        rxNameField.setText(medication.getRxName());

        // Get the profile.
        onProfileSelected(medication.getProfile());
    }

    private void onProfileSelected(Profile profile) {
        if (profile == null) return;

        // Bind the name.
        profileNameView.setText(profile.getFullName());

        // Get the profile index.
        int index = profileAdapter.getPosition(profile);
        if (index < 0) return;

        // Select the profile.
        profileSpinner.setSelection(index);
    }

    @Override
    protected void logSaveResult(boolean success) {
        // Track the event.
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("Success", success);
        Analytics.getInstance().logSystemEventWithParams("Edit Medication", attributes);
    }

    @Override
    protected int getTitleResId() {
        return R.string.update_medication_title;
    }

    @Override
    protected int getButtonTextResId() {
        return R.string.update;
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.update_medication_network_error;
    }
}
