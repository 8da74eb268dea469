/*
 * Supplies a spinner with thirteen entries: a leading -1 placeholder followed by month indices 0
 * to 11, each shown as its month name from string resources. The constructor fills the list once
 * through build(). The closed spinner view and the drop-down rows both go through one shared view
 * builder that differs only in the layout it inflates. The placeholder, and any value outside 0 to
 * 11, shows empty text.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1543587138.R;

import java.util.ArrayList;

public class MonthSpinnerAdapter extends ArrayAdapter<Integer> {

    public MonthSpinnerAdapter(Context context) {
        // Starts with an empty backing list; the month values are added afterwards by build().
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Integer>());
        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
        build();
    }

    private void build() {
        // Twelve months plus one placeholder slot.
        int count = 13;
        final ArrayList<Integer> months = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Shifts each index down by one: i = 0 gives -1 (the placeholder), i = 1 gives 0
            // (January), and i = 12 gives 11 (December).
            months.add(i - 1);
        }
        // Clearing first means a repeated call replaces the entries instead of appending a second
        // set of thirteen.
        clear();
        addAll(months);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createMonthView(position, convertView, parent, R.layout.rx_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createMonthView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
    }


    private View createMonthView(int position, View convertView, ViewGroup parent, int resId) {
        View view = convertView;
        if (view == null) {
            // Inflates only when no recycled view is offered, and passes false so the spinner, not
            // the inflater, attaches the row.
            view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        }
        // Both layouts must contain spinner_text, or the setText calls below fail.
        TextView monthView = (TextView) view.findViewById(R.id.spinner_text);
        int labelId = 0;
        Integer month = getItem(position);
        // A null item or the -1 placeholder skips the switch and leaves labelId at 0.
        if (month != null && month >= 0) {
            switch (month) {
                case 0:
                    labelId = R.string.january;
                    break;
                case 1:
                    labelId = R.string.february;
                    break;
                case 2:
                    labelId = R.string.march;
                    break;
                case 3:
                    labelId = R.string.april;
                    break;
                case 4:
                    labelId = R.string.may;
                    break;
                case 5:
                    labelId = R.string.june;
                    break;
                case 6:
                    labelId = R.string.july;
                    break;
                case 7:
                    labelId = R.string.august;
                    break;
                case 8:
                    labelId = R.string.september;
                    break;
                case 9:
                    labelId = R.string.october;
                    break;
                case 10:
                    labelId = R.string.november;
                    break;
                case 11:
                    labelId = R.string.december;
                    break;
            }
        }

        // 0 is the "no label" marker, so the placeholder gets its text cleared; this also wipes
        // any month left on a recycled view.
        if (labelId > 0) {
            monthView.setText(labelId);
        } else {
            // Clear the text
            monthView.setText("");
        }
        return view;
    }
}
