/*
 * Renders an address picker in two forms: the closed spinner shows the selected entry as one
 * formatted line, while each dropdown row switches between a three-line address block, an add row
 * with its icon, or an empty row. setItems rebuilds the entries, and callers tell them apart by
 * type, Address, AddNewItem or the bare Object. Positions are offset by one, so the address at
 * list index i sits at position i + 1.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter whose items are a leading placeholder Object, then the addresses, then an
 * AddNewItem at the end.
 */
public class AddressSpinnerAdapter extends ArrayAdapter<Object> {
    /**
     * Starts from an empty list, then setItems(null) fills it with only the placeholder and the
     * add entry, so a fresh adapter has a count of two.
     */
    public AddressSpinnerAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Object>());
        setDropDownViewResource(R.layout.rx_spinner_address_dropdown_item);
        setItems(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindSelectedView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindDropDownView(position, convertView, parent, R.layout.rx_spinner_address_dropdown_item);
    }

    /**
     * A recycled view is reused as it is; only a null one is inflated from layoutId.
     */
    private View bindSelectedView(int position, View view, ViewGroup parent, int layoutId) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(layoutId, parent, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.spinner_text);

        // Addresses show their formatted text, any other item shows an empty text.
        Object item = getItem(position);
        String text;
        // The placeholder and AddNewItem both show empty text when selected, so picking the add
        // entry leaves the closed spinner blank.
        if (item instanceof Address) {
            text = ((Address) item).formatAddress();
        }
        else {
            text = "";
        }
        textView.setText(text);

        return view;
    }

    private View bindDropDownView(int position, View view, ViewGroup parent, int layoutId) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(layoutId, parent, false);
        }

        ImageView addIcon = (ImageView) view.findViewById(R.id.add_icon);
        View addAddress = view.findViewById(R.id.add_address);
        View addressContainer = view.findViewById(R.id.address_container);

        int iconVisibility;
        int addAddressVisibility;
        int addressContainerVisibility;

        Object item = getItem(position);
        // Each row takes one of three shapes: address rows show only the address block, the add
        // entry shows the icon and label, and the placeholder hides all three parts.
        if (item instanceof Address) {
            // INVISIBLE keeps the icon's space in the row, while GONE removes the other parts
            // entirely.
            iconVisibility = View.INVISIBLE;
            addAddressVisibility = View.GONE;
            addressContainerVisibility = View.VISIBLE;

            bindAddress(view, (Address) item);
        }
        else if (item instanceof AddNewItem) {
            iconVisibility = View.VISIBLE;
            addAddressVisibility = View.VISIBLE;
            addressContainerVisibility = View.GONE;
        }
        else {
            iconVisibility = View.INVISIBLE;
            addAddressVisibility = View.GONE;
            addressContainerVisibility = View.GONE;
        }

        addIcon.setVisibility(iconVisibility);
        addAddress.setVisibility(addAddressVisibility);
        addressContainer.setVisibility(addressContainerVisibility);

        return view;
    }

    /**
     * Public so other views with the same ids can reuse this layout; unlike
     * AddressViewHolder.bind, the address must not be null.
     */
    public void bindAddress(View view, Address address) {
        TextView nameView = (TextView) view.findViewById(R.id.address_name);
        TextView line1View = (TextView) view.findViewById(R.id.address_line_one);
        TextView line2View = (TextView) view.findViewById(R.id.address_line_two);
        TextView line3View = (TextView) view.findViewById(R.id.address_line_three);

        String name = address.getAddressName();
        String line1 = address.getAddressLine1();
        String line2 = address.getAddressLine2();
        String line3;
        String city = address.getCity();
        String state = address.getState();
        String zip = address.getZipCode();

        // For example, city Springfield, state IL and zip 62701 give Springfield, IL 62701; any
        // blank part sets the line to null, which shows empty text.
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(state) || TextUtils.isEmpty(zip)) {
            line3 = null;
        }
        else {
            line3 = city + ", " + state + " " + zip;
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

    /**
     * Rebuilds the whole list on each call: placeholder at 0, addresses at 1 to n, AddNewItem at n
     * + 1. With two addresses the count is four and the add entry sits at 3; a null or empty list
     * leaves only the placeholder and the add entry.
     */
    public void setItems(List<Address> addresses) {
        clear();
        // A new Object on each call, so it never equals a placeholder from an earlier call.
        add(new Object());
        if (!CollectionUtils.isEmpty(addresses)) {
            addAll(addresses);
        }
        add(new AddNewItem());

        notifyDataSetChanged();
    }
}
