/*
 * Binds one profile row, showing the person's name and location name, and opens the update screen
 * for that profile when tapped. The click listener is set once in the constructor and reads the
 * profile field at click time, so each setProfile call changes which profile a tap opens.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;

public class ProfileViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView locationView;

    /**
     * Last profile bound by setProfile; null until then, or when null was bound.
     */
    private Profile profile;

    public ProfileViewHolder(View view) {
        super(view);

        nameView = (TextView) view.findViewById(R.id.name);
        locationView = (TextView) view.findViewById(R.id.location);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // The view's context can be something other than an Activity, in which case the
                // tap does nothing.
                if (!(context instanceof Activity)) {
                    return;
                }

                // finishing activity...
                Activity activity = (Activity)context;
                // Avoids starting a new screen from an activity that is already closing.
                if (activity.isFinishing()) {
                    return;
                }

                // Passes the field as it stands, so a row never bound, or bound to null, passes
                // null.
                UpdateProfileActivity.start(activity, profile);
            }
        });
    }


    /**
     * A null profile, or one with no location, gives an empty name and a null location text.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;

        String fname = null;
        String lname = null;
        String fullName = null;
        String locationName = null;

        if (profile != null) {
            fname = profile.getFirstName();
            lname = profile.getLastName();
            PharmacyLocation location = profile.getAddress();
            if (location != null) {
                locationName = location.getName();
            }
        }

        // Example: "Ann" and "Lee" give "Ann Lee"; only "Ann" gives "Ann " with a trailing space;
        // only "Lee" gives "Lee".
        fullName = "";
        if (!TextUtils.isEmpty(fname)) {
            fullName += fname + " ";
        }

        if (!TextUtils.isEmpty(lname)) {
            fullName += lname;
        }

        nameView.setText(fullName);
        locationView.setText(locationName);
    }

}
