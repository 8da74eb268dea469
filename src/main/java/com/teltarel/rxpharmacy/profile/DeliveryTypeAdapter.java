package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.DeliveryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for creating a spinner items from a list
 * of delivery options.
 */
public class DeliveryTypeAdapter extends ArrayAdapter<Integer> {

    /**
     * Holds a single blank placeholder (null), shown whenever no delivery options are known.
     */
    private ArrayList<Integer> defaultItems;

    public DeliveryTypeAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Integer>());

        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);

        defaultItems = new ArrayList<>();
        defaultItems.add(null);

        // By default, show a single item
        setItems(defaultItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
    }

    private View createView(int position, View convertView, ViewGroup parent, int layout) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.spinner_text);

        Integer item = getItem(position);
        // A label id of 0 means there is no label for the type, such as the placeholder, and the
        // row is left blank.
        int resId = DeliveryType.getLabelResId(item);

        if(resId == 0) {
            label.setText(null);
        } else {
            label.setText(resId);
        }

        return convertView;
    }

    /**
     * Set the list of delivery types to display in the spinner
     *
     * @param items Delivery types; the default item is shown if empty
     */
    public void setItems(List<Integer> items) {
        clear();

        // Null or empty input falls back to the placeholder, so the spinner always has at least
        // one item.
        items = CollectionUtils.isEmpty(items) ? defaultItems : items;
        addAll(items);

        notifyDataSetChanged();
    }

}
