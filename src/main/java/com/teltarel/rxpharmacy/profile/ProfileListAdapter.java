/*
 * Feeds a RecyclerView one row per Profile, each built as a ProfileViewHolder from the
 * profile_item layout. setProfiles swaps in a new list and redraws every row; until it is called
 * the item count is zero.
 */
package com.teltarel.rxpharmacy.profile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and stays null until setProfiles is called.
     */
    private ArrayList<Profile> profiles;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View itemView;
        // Every view type, including 0, falls to the same profile row layout.
        switch (type) {

            case 0:
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .profile_item, parent, false);
                return new ProfileViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProfileViewHolder) {
            bindProfile((ProfileViewHolder) holder, position);
        }
    }

    private void bindProfile(ProfileViewHolder holder, int position) {
        // Relies on profiles being non-null, which holds whenever getItemCount reported rows.
        holder.setProfile(profiles.get(position));
    }

    @Override
    public int getItemCount() {
        return profiles == null ? 0 : profiles.size();
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        this.profiles = profiles;
        notifyDataSetChanged();
    }
}
