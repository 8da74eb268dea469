/*
 * Supplies the create-profile variant of the shared profile form. It reveals the Rx number field,
 * builds each submitted profile fresh from the loaded account's id, and sends it through a create
 * request that carries the Rx number. The base form handles loading, validation and submission,
 * and it calls back into these overrides for the profile, the request, the strings and the
 * analytics event after each save.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.CreateProfileRequest;
import com.teltarel.rxpharmacy.request.PatientProfileRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.HashMap;

public class AddProfileActivity extends EditProfileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown only in this variant, because the create request is the one that receives the Rx
        // number typed here.
        rxNumberContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Add profile");
    }

    @Override
    protected Profile getProfile() {
        // A null return makes the base form's submit do nothing, so submission stays inert until
        // the patient record has loaded.
        if(patientRecord == null) {
            return null;
        }

        PharmacyAccount account = patientRecord.getAccount();
        if(account == null) {
            return null;
        }

        // A new Profile is built on each submit, so nothing from an earlier attempt is carried
        // over; the base form sets names, birth date and defaults on it afterwards.
        return new Profile(account.getAccountId());
    }

    @Override
    protected PatientProfileRequest createRequest(PharmacyAccount account, Profile profile, String rxNumber, RxJsonRequest.Listener<Void> inputListener) {
        return new CreateProfileRequest(context, account, profile, rxNumber, inputListener);
    }

    @Override
    protected void onSaveResult(boolean success, boolean seededProfile) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Success", success);
        // The base form passes whether an Rx number was entered, so the event records whether the
        // new profile was seeded.
        params.put("Seeded Profile", seededProfile);

        Analytics.getInstance().logSystemEventWithParams("Add Profile", params);
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_profile_title;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.add;
    }

    @Override
    protected int getErrorRes() {
        return R.string.add_profile_error;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.add_profile_network_error;
    }

}
