/*
 * Builds a form for one dose reminder with an optional refill reminder, and copies each checkbox,
 * time pick and date pick straight into the shared `reminder` object. Typed text, the refill
 * switch and the spinner value are only read when saving. A loader delivers every stored reminder;
 * if `reminderId` matches one, that instance becomes the working reminder and its dose times fill
 * the list. Saving checks the form, fills the reminder, sets `saving`, shows the spinner and
 * starts a background save. A later loader delivery while `saving` is set then resets the alarms
 * and finishes the screen.
 */
package com.teltarel.rxpharmacy.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DatePickerDialogFragment;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.TimePickerFragment;
import com.teltarel.rxpharmacy.db.async.SaveReminderTask;
import com.teltarel.rxpharmacy.db.loader.ReminderLoader;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shared create/edit screen for a dose reminder with an optional refill reminder. Subclasses
 * supply the title, the submit label and the event logged on save. The reminder is created lazily
 * by ensureReminder, so every listener that writes to it calls that first.
 */
public abstract class AbstractEditReminderActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerFragment.OnTimeChosenListener,
                   DoseTriggerViewHolder.DoseTriggerDeleteListener {
    /**
     * Comes from the saved-state bundle on recreation and is copied from the reminder when a save
     * starts. The loader callback uses it to choose which loaded reminder to edit; null or empty
     * means no lookup.
     */
    protected String reminderId;

    /**
     * Null until `ensureReminder` creates one or the loader finds a match. On a match it is
     * swapped for the loaded instance, so edits made to the earlier object are dropped.
     */
    protected Reminder reminder;

    /**
     * Its visibility also serves as the in-progress flag: `saveReminder` returns early while it is
     * VISIBLE.
     */
    protected View loadingSpinner;

    protected AutoCompleteTextView doseMessageInput;
    private View addDoseButton;
    private RecyclerView doseTriggerList;

    private View cancelButton;
    private Button editButton;

    protected SwitchCompat refillSwitch;
    private View refillContainer;
    protected AutoCompleteTextView refillMessageInput;
    protected TextView startDateView;
    private View startDateButton;
    protected TextView refillTimeView;
    private View refillTimeButton;
    protected Spinner daysBeforeSpinner;
    protected EditText dosePerRefillInput;

    protected CheckBox sundayCheck;
    protected CheckBox mondayCheck;
    protected CheckBox tuesdayCheck;
    protected CheckBox wednesdayCheck;
    protected CheckBox thursdayCheck;
    protected CheckBox fridayCheck;
    protected CheckBox saturdayCheck;

    private MedicationNameAdapter medicationAdapter;
    private DoseTriggerAdapter triggerAdapter;
    private DaysBeforeSpinnerAdapter daysBeforeAdapter;

    /**
     * Set true only when a save is started. It makes the next non-empty loader delivery reset the
     * alarms and finish; that delivery then clears it.
     */
    private boolean saving;

    /**
     * Subclasses return the toolbar title and submit label resources. `logSave` receives whether
     * the refill part is switched on.
     */
    protected abstract int getTitleResId();
    protected abstract int getSubmitButtonTextId();
    protected abstract void logSave(boolean refillActive);

    /**
     * `onSetup` runs in `onCreate` after the views are bound and theme colours applied, but before
     * the adapters exist, so the adapter fields are still null there. `onReminderLoaded` runs
     * after each non-empty loader delivery, once the trigger list has been refreshed.
     */
    protected void onSetup() {}
    protected void onReminderLoaded() {}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleResId());

        doseMessageInput = (AutoCompleteTextView) findViewById(R.id.dose_message);
        addDoseButton = findViewById(R.id.add_dose_button);
        doseTriggerList = (RecyclerView) findViewById(R.id.dose_trigger_list);

        cancelButton = findViewById(R.id.cancel_button);
        editButton = (Button) findViewById(R.id.edit_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        refillSwitch = (SwitchCompat) findViewById(R.id.refill_switch);
        refillContainer = findViewById(R.id.refill_container);
        refillMessageInput = (AutoCompleteTextView) findViewById(R.id.refill_message);
        startDateView = (TextView) findViewById(R.id.start_date);
        startDateButton = findViewById(R.id.start_date_button);
        refillTimeView = (TextView) findViewById(R.id.refill_time);
        refillTimeButton = findViewById(R.id.refill_time_button);
        daysBeforeSpinner = (Spinner) findViewById(R.id.days_before_spinner);
        dosePerRefillInput = (EditText) findViewById(R.id.dose_per_refill);

        sundayCheck = (CheckBox) findViewById(R.id.sunday_button);
        mondayCheck = (CheckBox) findViewById(R.id.monday_button);
        tuesdayCheck = (CheckBox) findViewById(R.id.tuesday_button);
        wednesdayCheck = (CheckBox) findViewById(R.id.wednesday_button);
        thursdayCheck = (CheckBox) findViewById(R.id.thursday_button);
        fridayCheck = (CheckBox) findViewById(R.id.friday_button);
        saturdayCheck = (CheckBox) findViewById(R.id.saturday_button);

        saving = false;

        // Only a restored state is read here. On a first launch `reminderId` starts null, so the
        // loader callback falls back on the current reminder's id.
        reminderId = (savedInstanceState == null ? null
                : savedInstanceState.getString("rxpharmacy.reminder.EXTRA_REMINDER_ID"));

        // When the theme has a primary colour, this also creates the working reminder and stores
        // that colour in it. The reminder therefore usually exists before the loader delivers.
        applyThemeColors();

        onSetup();

        // Set after `onSetup`, so the abstract label wins over anything `onSetup` puts on the
        // button.
        editButton.setText(getSubmitButtonTextId());

        medicationAdapter = new MedicationNameAdapter(context);
        daysBeforeAdapter = new DaysBeforeSpinnerAdapter(context);
        daysBeforeSpinner.setAdapter(daysBeforeAdapter);

        triggerAdapter = new DoseTriggerAdapter();
        doseTriggerList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                false));
        doseTriggerList.setAdapter(triggerAdapter);
        doseTriggerList.setNestedScrollingEnabled(false);

        addDoseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Action id 1 routes the chosen time to the dose-trigger branch of `onTimeChosen`.
                // The refill button below uses id 2.
                TimePickerFragment.newInstance(1).show(getSupportFragmentManager(),
                        "rxpharmacy.common.TIME_FRAG_TAG");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveReminder();
            }
        });
        refillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch only changes visibility here; `saveReminder` reads its checked state
                // later.
                refillContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialogFragment().show(getSupportFragmentManager(),
                        "rxpharmacy.common.DATE_FRAG_TAG");
            }
        });
        refillTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFragment.newInstance(2).show(getSupportFragmentManager(),
                        "rxpharmacy.common.TIME_FRAG_TAG");
            }
        });
        // Each day box writes into the reminder at once, so `hasNoDays` at save time reflects
        // these clicks. Any `setChecked` call that changes the state, including one that fills the
        // form, also reaches these listeners.
        sundayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ensureReminder();
                reminder.setSunday(isChecked);
            }
        });
        mondayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setMonday(isChecked);
                    }
                });
        tuesdayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setTuesday(isChecked);
                    }
                });
        wednesdayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setWednesday(isChecked);
                    }
                });
        thursdayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setThursday(isChecked);
                    }
                });
        fridayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setFriday(isChecked);
                    }
                });
        saturdayCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ensureReminder();
                        reminder.setSaturday(isChecked);
                    }
                });

        // Load the existing reminder, if available.
        getSupportLoaderManager().initLoader(6, null, new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>() {
            // Loader id 6 is not used anywhere else in this class. On recreation `initLoader`
            // reconnects to the existing loader rather than building a new `ReminderLoader`.
            @Override
            public Loader<ArrayList<Reminder>> onCreateLoader(int id, Bundle args) {
                return new ReminderLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<Reminder>> loader, ArrayList<Reminder> data) {
                if (CollectionUtils.isEmpty(data)) {
                    // No reminders.
                    updateAutoCompleteAdapters();
                    // This early return skips the lookup, the alarm step, `hideLoading` and the
                    // reset of `saving`. The spinner and flag keep whatever state they had.
                    return;
                }

                // Fall back on the current reminder's id when none was restored.
                if (TextUtils.isEmpty(reminderId)) {
                    // A reminder created by the theme or a day box has its own id, which is then
                    // looked up. While that reminder is unsaved it matches nothing, and the
                    // current object stays in use.
                    reminderId = (reminder == null ? null : reminder.getReminderId());
                }

                if (!TextUtils.isEmpty(reminderId)) {
                    // We're editing. Find the reminder.
                    for (Reminder r : data) {
                        // The loop does not break, so with duplicate ids the last match wins. With
                        // no match, `reminder` keeps its previous value.
                        if (reminderId.equals(r.getReminderId())) {
                            reminder = r;
                        }
                    }
                }

                // Update our state.
                if (reminder != null && saving) {
                    // Reset the alarm(s).
                    RxAlarmReceiver.cancelAlarms(context, reminder);
                    // Cancelling before scheduling drops alarms for dose times that were removed.
                    // `finish()` does not return from this method, so `hideLoading`, the flag
                    // reset and the list refresh still run on the closing screen.
                    RxAlarmReceiver.scheduleAlarms(context, reminder);

                    // Stop spinning and exit.
                    finish();
                }
                hideLoading();
                saving = false;

                // A null reminder passes null, which the adapter shows as an empty list.
                triggerAdapter.setTriggers(reminder == null ? null : reminder.getTriggers());
                onReminderLoaded();

                updateAutoCompleteAdapters();
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<Reminder>> loader) {
            }
        });
    }

    @Override
    protected boolean onCreateMenu(Menu menu) {
        super.onCreateMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_reminder_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        // Manually control menu item visibility.
        final boolean deleteVisible = isDeleteVisible();
        menu.findItem(R.id.action_delete).setVisible(deleteVisible);

        final boolean supportsSettings = supportsNotificationSettings();
        menu.findItem(R.id.action_settings).setVisible(supportsSettings);

        // True when the superclass or either of these items wants the menu shown. With no delete
        // and below Android O, it depends only on the superclass.
        return (result || supportsSettings || deleteVisible);
    }

    protected boolean isDeleteVisible() {
        return false;
    }

    protected void onDeleteSelected() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                openNotificationSettings();
                return true;

            case R.id.action_delete:
                onDeleteSelected();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean supportsNotificationSettings() {
        // The per-app notification settings screen and its package extra exist from Android O
        // onward, so the menu item is hidden below that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * The lint warning is suppressed because the constants are newer than older platforms; the
     * early return below keeps them from being used there.
     */
    @SuppressLint("InlinedApi")
    private void openNotificationSettings() {
        if (!supportsNotificationSettings()) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private void updateAutoCompleteAdapters() {
        // Use the autocomplete adapter.
        doseMessageInput.setAdapter(medicationAdapter);
        // One adapter instance serves both inputs, so both suggest the same names.
        refillMessageInput.setAdapter(medicationAdapter);
    }

    /**
     * Action id 1 adds a dose time and refreshes the list. Id 2 sets the refill time and its
     * label. Any other id changes nothing, although `ensureReminder` has already run.
     */
    @Override
    public void onTimeChosen(int actionId, int hour, int minute) {
        ensureReminder();

        switch (actionId) {
            case 1:
                reminder.addTrigger(hour, minute);
                triggerAdapter.setTriggers(reminder.getTriggers());
                break;

            case 2:
                reminder.setRefillTime(hour, minute);
                refillTimeView.setText(reminder.getRefillTimeText(context));
                break;

            default:
        }
    }

    /**
     * Starts from the current moment and replaces only the year, month and day. The refill start
     * therefore keeps the time of day at which the date was picked, down to the millisecond. The
     * month is zero-based in both `DatePicker` and `Calendar`, so it passes through unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ensureReminder();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        long time = cal.getTimeInMillis();

        reminder.setRefillStartTimeMillis(time);
        startDateView.setText(reminder.getRefillStartText(context));
    }

    /**
     * Reached from `DoseTriggerViewHolder`'s delete button through the activity context. The list
     * is re-bound from the reminder's own triggers after removal.
     */
    @Override
    public void onDelete(DoseReminderTrigger trigger) {
        if (reminder == null) {
            // Not sure how we got here, but just clear the triggers just in case.
            triggerAdapter.setTriggers(null);
            return;
        }

        reminder.removeTrigger(trigger);
        triggerAdapter.setTriggers(reminder.getTriggers());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is put in the bundle. The working reminder object, with unsaved edits, is
        // not, and after recreation the loader supplies the stored version if the id matches.
        super.onSaveInstanceState(outState);

        outState.putString("rxpharmacy.reminder.EXTRA_REMINDER_ID", reminderId);
    }

    @Override
    protected void onThemeUpdated() {
        super.onThemeUpdated();

        applyThemeColors();
    }

    /**
     * Returns without changes when the theme has no primary colour or the views are not bound yet.
     * The secondary colour falls back to the primary, e.g. primary set and secondary null gives
     * every accent widget the primary colour.
     */
    private void applyThemeColors() {
        final Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        if (primaryColor == null || addDoseButton == null) {
            return;
        }

        // Use the secondary as the accent color, while falling back on primary where necessary.
        Integer accentColor = ThemeManager.getInstance().getSecondaryColor();
        if (accentColor == null) {
            accentColor = primaryColor;
        }

        // Apply to widgets.
        addDoseButton.setBackgroundColor(accentColor);
        cancelButton.setBackgroundColor(primaryColor);
        editButton.setBackgroundColor(primaryColor);

        startDateButton.setBackgroundColor(accentColor);
        refillTimeButton.setBackgroundColor(accentColor);

        ColorStateList tint = ColorStateList.valueOf(accentColor);
        sundayCheck.setBackgroundTintList(tint);
        mondayCheck.setBackgroundTintList(tint);
        tuesdayCheck.setBackgroundTintList(tint);
        wednesdayCheck.setBackgroundTintList(tint);
        thursdayCheck.setBackgroundTintList(tint);
        fridayCheck.setBackgroundTintList(tint);
        saturdayCheck.setBackgroundTintList(tint);

        // Apply to the reminder.
        ensureReminder();
        // This is a side effect of theming: it creates the reminder if needed and stores the
        // primary colour as the reminder's colour.
        reminder.setColor(primaryColor);
    }

    private void ensureReminder() {
        if (reminder == null) {
            // Create a 'reminder' object for possible editing.
            reminder = new Reminder();
        }
    }

    /**
     * Checks run in order: alarm service, dose message, at least one day, at least one dose time,
     * then the refill fields. The first failure shows a snackbar anchored to the dose input and
     * returns. Failures after the switch is read leave `setRefillActive` already applied to the
     * reminder.
     */
    private void saveReminder() {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // A null alarm service returns silently, without any message.
        if (manager == null) {
            // can't save without an alarm manager
            return;
        }

        ensureReminder();

        String doseMessage = doseMessageInput.getText().toString();
        if (TextUtils.isEmpty(doseMessage)) {
            // Display an error.
            SnackbarHelper.showError(this, doseMessageInput, R.string.dose_message_missing);
            return;
        }

        // The day flags come only from the checkbox listeners, so an untouched form fails here.
        if (reminder.hasNoDays()) {
            SnackbarHelper.showError(this, doseMessageInput, R.string.dose_days_missing);
            return;
        }

        if (CollectionUtils.isEmpty(reminder.getTriggers())) {
            SnackbarHelper.showError(this, doseMessageInput, R.string.dose_triggers_missing);
            return;
        }

        // Set up refills if they're used.
        final boolean refillActive = refillSwitch.isChecked();
        reminder.setRefillActive(refillActive);
        Integer refillDosePerRefill = null;
        Integer refillRemindDaysBefore = null;
        String refillMessage = null;
        if (refillActive) {
            refillMessage = refillMessageInput.getText().toString();
            final String refillDoseText = dosePerRefillInput.getText().toString();
            if (TextUtils.isEmpty(refillMessage)) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.refill_reminder_message_missing);
                return;
            }
            // A start time of zero or less means no date was picked through `onDateSet`.
            if (reminder.getRefillStartTimeMillis() <= 0L) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.start_date_missing);
                return;
            }
            // A null value means no refill time was chosen through `onTimeChosen` with id 2.
            if (reminder.getRefillTriggerSeconds() == null) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.refill_reminder_time_missing);
                return;
            }
            if (TextUtils.isEmpty(refillDoseText)) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.dose_per_refill_missing);
                return;
            }
            // The field is non-empty at this point, but a value parseInt cannot take, such as one
            // beyond the int range, is refused here.
            try {
                refillDosePerRefill = Integer.parseInt(refillDoseText);
            } catch (NumberFormatException e) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.save_reminder_error);
                return;
            }
            // Input such as "0" or "-3" parses but is refused here; only positive counts are kept.
            if (refillDosePerRefill <= 0) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.dose_per_refill_negative);
                return;
            }
            Object selectedObj = daysBeforeSpinner.getSelectedItem();
            // The spinner holds the Integers 0 to 7 from `DaysBeforeSpinnerAdapter`. A null
            // selection fails this check.
            if (!(selectedObj instanceof Integer)) {
                SnackbarHelper.showError(this, doseMessageInput, R.string.save_reminder_error);
                return;
            }
            refillRemindDaysBefore = (Integer) selectedObj;
        }

        // Set up the reminder to save.
        reminder.setDoseMessage(doseMessage);
        // With refill off, the three refill values stay null and overwrite any earlier ones, so
        // the saved reminder has no refill message, dose count or days-before value.
        reminder.setRefillMessage(refillMessage);
        reminder.setDosePerRefill(refillDosePerRefill);
        reminder.setRemindDaysBeforeRefill(refillRemindDaysBefore);

        // Stored so that, if the screen is recreated, the restored id lets the loader find this
        // reminder again.
        reminderId = reminder.getReminderId();

        // A second tap during a save stops here. The message and refill fields above have already
        // been written again, but no second task starts.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        // The flag must be set before the task starts, so that the loader delivery following the
        // save takes the alarm-and-finish branch.
        saving = true;

        // logSave runs before the reminder task is started. The loader callback then
        // reschedules alarms and closes the screen.
        logSave(refillActive);

        // Save the actual reminder.
        new SaveReminderTask(context).execute(reminder);
    }

    /**
     * INVISIBLE keeps the spinner's layout space, unlike GONE. The loader callback calls this
     * after every non-empty delivery.
     */
    protected void hideLoading() {
        loadingSpinner.setVisibility(View.INVISIBLE);
    }
}
