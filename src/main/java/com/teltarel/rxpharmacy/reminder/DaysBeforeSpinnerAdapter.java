/*
 * Supplies the refill "days before" spinner with the whole numbers 0 to 7 and shows each as a
 * localized label. The closed spinner and its drop-down rows both go through `bindView`, each with
 * its own layout. The selected Integer is what `saveReminder` stores as the days-before value.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1543587138.R;

import java.util.ArrayList;
import java.util.List;

public class DaysBeforeSpinnerAdapter extends ArrayAdapter<Integer> {

    public DaysBeforeSpinnerAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Integer>());

        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);

        List<Integer> days = new ArrayList<Integer>();
        // Eight values, 0 through 7, so position n holds n.
        for (int i = 0; i < 8; ++i) {
            days.add(Integer.valueOf(i));
        }		
        
        clear();
        addAll(days);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
    }
    
    private View bindView(int position, View convertView, ViewGroup parent, int resId) {
        // A recycled row is reused as is; only its text is replaced below.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(resId, parent, false /* attach */);
        }

        // Bind the view.
        TextView tv = (TextView) convertView.findViewById(R.id.spinner_text);
        Integer val = getItem(position);
        tv.setText(val == null ? "" : getDaysBeforeLabel(val));

        return convertView;
    }
    
    private String getDaysBeforeLabel(int days) {
        Resources res = getContext().getResources();
        // Zero has its own string instead of using the plural resource. For example, 3 picks the
        // plural form for quantity 3 and fills it with 3.
        if (days == 0) {
            return res.getString(R.string.zero_days_before);
        }
        
        return res.getQuantityString(R.plurals.number_of_days_before, days, days);
    }
}
