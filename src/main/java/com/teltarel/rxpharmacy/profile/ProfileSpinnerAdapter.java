/*
 * Fills a spinner with a blank leading entry, then the given profiles, then a trailing "add
 * profile" entry. Items are typed Object because the list mixes these kinds, and createView picks
 * the label and icon by each item's runtime type. setProfiles rebuilds the whole list each time.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileSpinnerAdapter extends ArrayAdapter<Object> {

    public ProfileSpinnerAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Object>());
        setDropDownViewResource(R.layout.rx_spinner_icon_dropdown_item);
        // Runs with null so the spinner already holds the blank and "add" entries before any
        // profiles arrive.
        setProfiles(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_icon_dropdown_item);
    }

    private View createView(int position, View convertView, ViewGroup parent, int resId) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        }
        TextView titleView = (TextView) view.findViewById(R.id.spinner_text);
        // May be null, as the closed layout may lack spinner_icon; the null check below covers
        // that.
        ImageView iconView = (ImageView) view.findViewById(R.id.spinner_icon);

        Object item = getItem(position);
        String label = "";
        // The icon stays hidden unless the item is the "add" entry; INVISIBLE still keeps its
        // space in the row.
        int iconVisibility = View.INVISIBLE;
        if (item instanceof Profile) {
            label = ((Profile) item).getFullName();
        }

        // Setting the text on every call stops a recycled view from keeping an earlier row's
        // label.
        titleView.setText(label);
        if (item instanceof AddNewItem) {
            titleView.setText(R.string.spinner_add_profile);
            iconVisibility = View.VISIBLE;
        }
        if (iconView != null) {
            iconView.setImageResource(R.drawable.vector_icon_add_black);
            iconView.setVisibility(iconVisibility);
        }
        return view;
    }

    public void setProfiles(List<Profile> list) {
        // Example: two profiles give four items, the blank at 0, the profiles at 1 and 2, and the
        // "add" entry at 3; a null or empty list gives just two.
        clear();

        // Leading blank entry
        add(new Object());

        if (!CollectionUtils.isEmpty(list)) {
            addAll(list);
        }

        add(new AddNewItem());
        notifyDataSetChanged();
    }

}
