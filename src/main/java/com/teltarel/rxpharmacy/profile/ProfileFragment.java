/*
 * Shows the patient's profiles in a list whose adapter it creates. It refreshes that adapter with
 * the profiles from each loaded patient record. It also names the add-profile screen, plus the
 * header, message and icon resources, for the base fragment. A page view is logged on every
 * resume.
 */
package com.teltarel.rxpharmacy.profile;

import android.support.v7.widget.RecyclerView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseFragment;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;

/**
 * Fragment displaying list of profiles
 */
public class ProfileFragment extends BaseFragment {

    private ProfileListAdapter profileAdapter;

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Profiles");
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        // Kept in a field so onDataLoaded can push new profiles into it later.
        profileAdapter = new ProfileListAdapter();
        return profileAdapter;
    }

    @Override
    protected void onDataLoaded(PatientRecord patientRecord) {
        // Skips a missing record, or an adapter that createAdapter has not yet built, leaving the
        // list as it was.
        if(patientRecord == null || profileAdapter == null) {
            return;
        }

        ArrayList<Profile> profiles = patientRecord.getProfiles();
        profileAdapter.setProfiles(profiles);
    }

    @Override
    protected Class<?> getAddActivityClass() {
        return AddProfileActivity.class;
    }

    @Override
    protected int getHeaderRes() {
        return R.string.profile_screen_header;
    }

    @Override
    protected int getMessageRes() {
        return R.string.profile_screen_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_group_gray;
    }

}
