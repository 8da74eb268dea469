package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.HashMap;

/**
 * Edits a stored reminder, or adds a new one when started without a reminder id.
 */
public class UpdateReminderActivity extends AbstractEditReminderActivity {

    /**
     * Whether this extra is present, not its value, decides between editing and adding.
     */
    private static final String EXTRA_REMINDER_ID = "rxpharmacy.reminder.EXTRA_REMINDER_ID";

    /**
     * Starts the activity on the given reminder.
     */
    public static void startEditing(Activity activity, Reminder reminder) {
        // A missing reminder or activity means nothing is launched at all.
        if ((reminder == null) || (activity == null)) return;

        Intent intent = new Intent(activity, UpdateReminderActivity.class);
        intent.putExtra(EXTRA_REMINDER_ID, reminder.getReminderId());
        activity.startActivity(intent);
    }

    private boolean isEditing() {
        // This is true whenever the extra was put, even with a null id.
        return getIntent().hasExtra(EXTRA_REMINDER_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView(isEditing() ? "Edit reminder" : "Add reminder");
    }

    @Override
    protected void onSetup() {
        // The base reads the id only from a saved state; a fresh launch takes it from the intent.
        if (reminderId == null) {
            reminderId = getIntent().getStringExtra(EXTRA_REMINDER_ID);
        }
        // When editing, the fields are filled once the reminder loads, in onReminderLoaded.
        if (isEditing()) return;

        // A new reminder runs on every day: the day boxes show that.
        if (reminder == null) {
            // A reminder that already exists is kept rather than replaced.
            reminder = new Reminder();
        }
        bindDays();
    }

    @Override
    protected void onReminderLoaded() {
        // A new reminder keeps what has been typed so far.
        if (reminder == null || !isEditing()) return;

        // Bind the reminder data.
        doseMessageInput.setText(reminder.getDoseMessage());
        bindDays();

        refillSwitch.setChecked(reminder.isRefillActive());
        refillMessageInput.setText(reminder.getRefillMessage());
        startDateView.setText(reminder.getRefillStartText(context));
        refillTimeView.setText(reminder.getRefillTimeText(context));
        Integer daysBefore = reminder.getRemindDaysBeforeRefill();
        // The stored value is used as the spinner position, so position n means n days. A null
        // value picks the first entry.
        daysBeforeSpinner.setSelection(daysBefore == null ? 0 : daysBefore);
        Integer dosePerRefill = reminder.getDosePerRefill();
        // A null dose count leaves the input empty.
        dosePerRefillInput.setText(dosePerRefill == null ? null : String.valueOf(dosePerRefill));
    }

    private void bindDays() {
        sundayCheck.setChecked(reminder.isSunday());
        mondayCheck.setChecked(reminder.isMonday());
        tuesdayCheck.setChecked(reminder.isTuesday());
        wednesdayCheck.setChecked(reminder.isWednesday());
        thursdayCheck.setChecked(reminder.isThursday());
        fridayCheck.setChecked(reminder.isFriday());
        saturdayCheck.setChecked(reminder.isSaturday());
    }

    @Override
    protected boolean isDeleteVisible() {
        return isEditing();
    }

    @Override
    protected void onDeleteSelected() {
        // Prompt to delete the reminder, then close this screen.
        ReminderDeleteHelper helper = new ReminderDeleteHelper(this, reminder, loadingSpinner);
        helper.setHiddenVisibility(View.INVISIBLE);
        // The screen closes after the delete, since the reminder it shows is gone.
        helper.setFinishOnDelete(true);
        helper.showConfirmDialog();
    }

    /* Implement AbstractEditReminderActivity methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    protected int getTitleResId() {
        return isEditing() ? R.string.update_reminder_title : R.string.add_reminder_title;
    }

    @Override
    protected int getSubmitButtonTextId() {
        return isEditing() ? R.string.update : R.string.add;
    }

    @Override
    protected void logSave(boolean refillActive) {
        // Track the event.
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("Refill Reminder Active", refillActive);
        // The event name follows the screen's add or edit mode.
        Analytics.getInstance().logSystemEventWithParams(isEditing() ? "Edit Reminder" : "Add Reminder",
                attributes);
    }
}
