/*
 * Shows a time picker dialog that starts at the current hour and minute, in the device's 12- or
 * 24-hour format, and hands the chosen time to the hosting activity, tagged with the action id
 * given to newInstance.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  public interface OnTimeChosenListener {
    void onTimeChosen(int actionId, int hourOfDay, int minute);
  }

  /**
   * Stays 0 when the fragment was created without arguments, because onCreate only reads it from
   * them.
   */
  private int actionId;

  public static TimePickerFragment newInstance(int actionId) {
    TimePickerFragment fragment = new TimePickerFragment();

    Bundle args = new Bundle();
    // The id travels in the arguments bundle, so it survives the system recreating the fragment.
    args.putInt("rxpharmacy.common.EXTRA_ACTION_ID", actionId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      actionId = args.getInt("rxpharmacy.common.EXTRA_ACTION_ID");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Calendar now = Calendar.getInstance();
    int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    FragmentActivity activity = getActivity();
    boolean is24HourFormat = DateFormat.is24HourFormat(activity);

    return new TimePickerDialog(
        activity,
        android.R.style.Theme_Material_Light_Dialog,
        this,
        hourOfDay,
        minute,
        is24HourFormat
    );
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    FragmentActivity activity = getActivity();
    // The activity must implement OnTimeChosenListener; otherwise the chosen time is dropped
    // without notice.
    if (activity instanceof OnTimeChosenListener) {
      ((OnTimeChosenListener) activity).onTimeChosen(actionId, hourOfDay, minute);
    }
  }
}
