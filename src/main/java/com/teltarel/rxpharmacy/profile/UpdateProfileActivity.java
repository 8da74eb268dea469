/*
 * Edits an existing profile in the shared profile form. start passes only the profile id. After
 * the patient record loads, onProfileLoaded looks that id up among the record's profiles and
 * closes the screen when it is missing; bindProfile then fills the name, birth date, location and
 * address from it. Delivery options appear only after a location is chosen, so the delivery type
 * is picked later, in onLocationSelected, guarded by the pendingSelection flag. Saving uses an
 * update request that ignores the Rx number, whose field is hidden.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.DateFormats;
import com.teltarel.rxpharmacy.request.PatientProfileRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.request.UpdateProfileRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UpdateProfileActivity extends EditProfileActivity {

    public static void start(Activity activity, Profile profile) {
        // A null profile or activity makes this a silent no-op.
        if(profile == null || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, UpdateProfileActivity.class);
        // Only the id travels in the intent; readIntentExtras reads it back under the same key,
        // and the Profile itself is found again in the loaded record.
        intent.putExtra("rxpharmacy.profile.PROFILE_ID", profile.getProfileId());
        activity.startActivity(intent);
    }

    private String profileId;
    private Profile profile; // Profile being edited
    /**
     * Set by bindProfile and cleared after the next location selection, so the saved delivery type
     * is applied once and later location choices by the user are not overridden.
     */
    private boolean pendingSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hidden because the update request built in createRequest never sends the Rx number.
        rxNumberContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Edit profile");
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        Intent intent = getIntent();
        // With no intent, profileId stays null, and onProfileLoaded later closes the screen.
        if (intent == null) {
            return;
        }

        profileId = intent.getStringExtra("rxpharmacy.profile.PROFILE_ID");
    }

    @Override
    protected Profile getProfile() {
        return profile;
    }

    @Override
    protected void onProfileLoaded() {
        super.onProfileLoaded();

        if(patientRecord == null) {
            // Without a record, getProfile returns null and the base form's submit does nothing.
            profile = null;
            return;
        }

        ArrayList<Profile> profiles = patientRecord.getProfiles();

        // Nothing to edit: a missing id or an empty profile list ends the activity.
        if(TextUtils.isEmpty(profileId) || CollectionUtils.isEmpty(profiles)) {
            finish();
            return;
        }

        for(Profile p : profiles) {
            // Matches by id and the first match wins; a profile with a null id never matches,
            // because equals is called on profileId.
            if(profileId.equals(p.getProfileId())) {
                profile = p;
                break;
            }
        }

        // No profile with that id exists, so the screen closes.
        if(profile == null) {
            finish();
        }
    }

    @Override
    protected void bindProfile() {
        super.bindProfile();

        if(patientRecord == null || profile == null) {
            return;
        }

        firstNameField.setText(profile.getFirstName());
        lastNameField.setText(profile.getLastName());

        String dateOfBirth = profile.getDateOfBirth();
        Calendar calendar = CollectionUtils.parseDate(DateFormats.getDateFormat(), dateOfBirth);

        if(calendar != null) {
            // Calendar months run 0 to 11, so adding one gives 1 to 12 for the spinner position;
            // for example, a March birth date has MONTH 2 and selects position 3.
            int month = calendar.get(Calendar.MONTH) + 1; // Months are 0 indexed
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);

            // Out-of-range parsed values leave the control unset instead of reaching the spinner
            // or fields.
            if(month >= 1 && month <= 12) {
                monthSpinner.setSelection(month);
            }

            if(day >= 1 && day <= 31) {
                dayField.setText("" + day);
            }

            // Years before 1900 leave the year field blank for the user to fill in.
            if(year >= 1900) {
                yearField.setText("" + year);
            }
        }

        // Select the default delivery type once the location's delivery options are set
        pendingSelection = true;

        // The profile's location, if found, overrides the first selection
        selectLocation(profile.getAddress());

        // Runs after the address adapter items were set in the load callback, as selectAddress
        // requires.
        selectAddress(profile.getDefaultAddressId());
    }

    /**
     * Find and select the specified address in the address spinner.
     * NOTE: this method assumes the address spinner adapter has already
     * had its items set.  Call this method after setting the adapter items.
     *
     * @param addressId Id to search for
     */
    private void selectAddress(String addressId) {
        // Profiles without a default address keep the spinner's current selection.
        if(TextUtils.isEmpty(addressId)) {
            return;
        }

        int position = -1;
        // Linear scan by id, because the adapter can hold rows other than Address, such as the
        // add-new entry; those rows are skipped.
        for(int i = 0; i < addressAdapter.getCount(); i++) {
            Object item = addressAdapter.getItem(i);

            if(item instanceof Address && addressId.equals(((Address)item).getAddressId())) {
                position = i;
                break;
            }
        }

        // An id not in the list leaves the selection unchanged.
        if(position < 0) {
            return;
        }

        addressSpinner.setSelection(position);
    }

    /**
     * Called when a location is selected in the location spinner.
     *
     * @param location Selected location.
     */
    @Override
    protected void onLocationSelected(PharmacyLocation location) {
        // The base call refills the delivery spinner first, so the lookup below searches the new
        // location's options.
        super.onLocationSelected(location);

        // The delivery options are only known once a location is selected
        if(pendingSelection) {
            selectDefaultDeliveryType();
            pendingSelection = false;
        }
    }

    /**
     * Selects the profile's default delivery type in the delivery spinner.
     */
    private void selectDefaultDeliveryType() {
        if(profile == null) {
            return;
        }

        // The profile stores the delivery type as a display name; it is converted back to the
        // integer id that the adapter holds, and an unknown name leaves the spinner alone.
        Integer deliveryType = DeliveryType.fromDisplayName(profile.getDefaultDeliveryType());
        if(deliveryType == null) {
            return;
        }

        // This location may not offer the saved type, in which case nothing is selected.
        int index = deliveryAdapter.getPosition(deliveryType);
        if(index < 0) {
            return;
        }

        deliverySpinner.setSelection(index);
    }

    @Override
    protected PatientProfileRequest createRequest(PharmacyAccount account, Profile profile, String rxNumber, RxJsonRequest.Listener<Void> inputListener) {
        // The Rx number argument is dropped here.
        return new UpdateProfileRequest(context, account, profile, inputListener);
    }

    @Override
    protected void onSaveResult(boolean success, boolean seededProfile) {
        HashMap<String, Object> params = new HashMap<>();
        // Unlike the add flow, only success is logged; the seeded flag is ignored.
        params.put("Success", success);

        Analytics.getInstance().logSystemEventWithParams("Edit Profile", params);
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_profile_title;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.update;
    }

    @Override
    protected int getErrorRes() {
        return R.string.update_profile_error;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.update_profile_network_error;
    }

}
