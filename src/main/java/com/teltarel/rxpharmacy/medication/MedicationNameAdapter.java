/*
 * Supplies medication name suggestions for an autocomplete field, loaded once from a fixed
 * string-array resource and shown with the rx_spinner_dropdown_item layout.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.Arrays;
import java.util.List;

public class MedicationNameAdapter extends ArrayAdapter<String> {

    public MedicationNameAdapter(Context context) {
        super(context, R.layout.rx_spinner_dropdown_item);

        String[] names = context.getResources().getStringArray(R.array.medication_names);
        List<String> list = Arrays.asList(names);
        setNames(list);
    }

    public void setNames(List<String> names) {
        // An empty list leaves the current names in place instead of clearing the suggestions.
        if (CollectionUtils.isEmpty(names)) {
            return;
        }

        clear();
        addAll(names);
        notifyDataSetChanged();
    }

}
