/*
 * Displays one saved address as a list row and opens the edit screen when the row is tapped. The
 * constructor looks up the four text views once and installs a click listener that reads the
 * address field, so each bind also changes what a tap opens.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Address;

/**
 * ViewHolder for a saved address item.
 */
public class AddressViewHolder extends RecyclerView.ViewHolder {
    /**
     * Last address passed to bind; the click listener reads it at tap time, so a recycled row
     * opens whatever it currently shows.
     */
    private Address address;
    private TextView nameView;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;

    public AddressViewHolder(View itemView) {
        super(itemView);

        nameView = (TextView) itemView.findViewById(R.id.address_name);
        line1View = (TextView) itemView.findViewById(R.id.address_line_one);
        line2View = (TextView) itemView.findViewById(R.id.address_line_two);
        line3View = (TextView) itemView.findViewById(R.id.address_line_three);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // A tap whose context is not an Activity is ignored, as is one on an activity that
                // is already finishing.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }

                // start ignores a null address, so a row bound to null does nothing when tapped.
                UpdateAddressActivity.start(activity, address);
            }
        });
    }

    public void bind(Address address) {
        this.address = address;

        String name;
        String line1;
        String line2;
        String line3;

        // Null clears every line, so a recycled row shows nothing from its previous address.
        if (address == null) {
            name = null;
            line1 = null;
            line2 = null;
            line3 = null;
        }
        else {
            name = address.getAddressName();
            line1 = address.getAddressLine1();
            line2 = address.getAddressLine2();

            String city = address.getCity();
            String state = address.getState();
            String zip = address.getZipCode();

            // The third line needs all of city, state and zip; for example Austin, TX and 78701
            // give Austin, TX 78701, while a blank zip sets the line to null.
            if (TextUtils.isEmpty(city) || TextUtils.isEmpty(state) || TextUtils.isEmpty(zip)) {
                line3 = null;
            }
            else {
                line3 = city + ", " + state + " " + zip;
            }
        }

        nameView.setText(name);
        line1View.setText(line1);
        line2View.setText(line2);
        line3View.setText(line3);

        // Name and second line collapse when empty; the first and third lines stay visible and can
        // show empty text.
        nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        line2View.setVisibility(TextUtils.isEmpty(line2) ? View.GONE : View.VISIBLE);
    }
}
