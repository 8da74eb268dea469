package com.teltarel.rxpharmacy.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date dialog that opens on today and reports the picked date to its activity, which implements
 * DatePickerDialog.OnDateSetListener.
 */
public class DatePickerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar now = Calendar.getInstance();
        // The hosting activity must implement OnDateSetListener, or this cast throws
        // ClassCastException.
        return new DatePickerDialog(
                getActivity(),
                android.R.style.Theme_Material_Light_Dialog,
                (DatePickerDialog.OnDateSetListener) getActivity(),
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
    }
}
