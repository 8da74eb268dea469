package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.RefillSession;
import com.teltarel.rxpharmacy.request.CreateMedicationRequest;
import com.teltarel.rxpharmacy.request.MedicationRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds a new prescription to the patient record.
 */
public class AddMedicationActivity extends BaseMedicationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the flag.
        RefillSession.getInstance().setProfileRestorePending(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Add medication");
    }

    /* Implement BaseMedicationActivity methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    protected Medication buildRecord() {
        // Returning null tells the base class there is nothing to save yet.
        if (patientRecord == null) return null;

        // Get the account.
        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) return null;

        // Return a new prescription.
        return new Medication(account.getAccountId());
    }

    @Override
    protected MedicationRequest createSaveTask(Context context, PharmacyAccount account, Medication record, RxJsonRequest.Listener<Void> listener) {
        return new CreateMedicationRequest(context, account, record, listener);
    }

    @Override
    protected void logSaveResult(boolean success) {
        // Track the event.
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // The value logged is the flag passed in, recorded under the name "Success".
        attributes.put("Success", success);
        Analytics.getInstance().logSystemEventWithParams("Add Medication", attributes);
    }

    @Override
    protected void onMedicationLoaded() {
        super.onMedicationLoaded();

        if (patientRecord == null) return;

        // Make sure the flag is set and at least one profile is loaded.
        ArrayList<Profile> profiles = patientRecord.getProfiles();
        // When the flag is already cleared, the user's profile choice is not overridden on later
        // loads.
        if (!RefillSession.getInstance().isProfileRestorePending()
            || CollectionUtils.isEmpty(profiles)
            || (profiles.size() < 1)) return;

        // Find the profile matching the stored ID.
        Profile selectedProfile = null;
        // The stored ID is the last chosen profile's; when it is empty the first profile
        // is used instead.
        String profileId = RefillSession.getInstance().getLastProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            // Look for a profile with a matching profile ID.
            for (Profile profile : profiles) {
                // Check to see if the profile IDs match.
                if (!profileId.equals(profile.getProfileId())) continue;

                // Select the matching profile.
                selectedProfile = profile;
                break;
            }
        } else {
            // Select the first profile.
            selectedProfile = profiles.get(0);
        }

        // Select the profile.
        onProfileSelected(selectedProfile);

        // Remove the flag if the profile was set.
        if (selectedProfile != null) {
            RefillSession.getInstance().setProfileRestorePending(false);
        }
    }

    private void onProfileSelected(Profile profile) {
        if (profile == null) return;

        // Get the profile index.
        int index = profileAdapter.getPosition(profile);
        // A profile that is not in the adapter leaves the spinner where it is.
        if (index < 0) return;

        // Select the profile.
        profileSpinner.setSelection(index);
    }

    @Override
    protected int getTitleResId() {
        return R.string.add_medication_title;
    }

    @Override
    protected int getButtonTextResId() {
        return R.string.add;
    }

    @Override
    protected int getErrorMessageResId() {
        return R.string.add_medication_network_error;
    }
}
