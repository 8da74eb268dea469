/*
 * Exercises the reminder screens under Robolectric: ReminderActivity's list,
 * UpdateReminderActivity as an add and edit form, deletion from the edit menu and by swipe, and
 * the alarms that saving sets. Before each test one reminder with two daily doses and an active
 * refill is stored, and the AlarmManager shadow is kept so tests can read the scheduled alarms.
 * Forms open through openEditor, which waits until the stored reminders have loaded, while
 * pickTime and confirm drive the time pickers and confirmation dialogs. Results are read back by
 * loading every reminder through ReminderLoader and from the shadow's scheduled alarm list.
 */
package com.teltarel.rxpharmacy.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.loader.ReminderLoader;
import com.teltarel.rxpharmacy.model.Reminder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The reminder list, add (with a refill reminder), edit, delete (swipe and menu),
 * and an alarm of a reminder saved on the screen firing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Context context;
    /**
     * Shadow of the system AlarmManager; its scheduled list shows which alarms the code set or
     * cancelled.
     */
    private ShadowAlarmManager alarms;
    /**
     * The reminder saved in setup; its id ties together the list row, the edit form and the
     * assertions.
     */
    private Reminder stored;

    @Before
    public void oneStoredReminder() {
        context = TestSupport.app();
        TestSupport.clearDatabase();
        TestSupport.loadPharmacy();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        stored = new Reminder();
        stored.setDoseMessage("Lisinopril");
        // Triggers at 8:00 and 20:00 give the list its "2 doses" text; the refill starts now,
        // reminds two days ahead at 9:00 and covers 30 doses, values the edit test reads back.
        stored.addTrigger(8, 0);
        stored.addTrigger(20, 0);
        stored.setRefillActive(true);
        stored.setRefillMessage("Refill Lisinopril");
        stored.setRefillStartTimeMillis(System.currentTimeMillis());
        stored.setRefillTime(9, 0);
        stored.setRemindDaysBeforeRefill(2);
        stored.setDosePerRefill(30);
        // Saved after the database was cleared, so tests start with this single reminder, as the
        // counts of one below assume.
        NewsReminderDao.saveReminder(context, TestSupport.db(), stored);
    }

    /**
     * Loads from the database on each call, so assertions see what the screens saved rather than a
     * cached list.
     */
    private static ArrayList<Reminder> reminders() {
        return new ReminderLoader(TestSupport.app()).loadReminders();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog; used for the
     * delete confirmations.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the button and picks the time in the time picker it opens. */
    private static void pickTime(Activity activity, int buttonId, int hour, int minute) {
        // Waits for a showing TimePickerDialog before casting, sets the time and presses OK, then
        // waits for it to close so the form has handled the pick before the caller goes on.
        activity.findViewById(buttonId).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }

    /**
     * Builds the form for the given intent; without the reminder id extra it is an add form.
     */
    private static UpdateReminderActivity openEditor(Intent intent) {
        UpdateReminderActivity form = Robolectric.buildActivity(UpdateReminderActivity.class, intent).setup().get();
        // The form is filled once the stored reminders have loaded.
        TestSupport.idleUntil(() -> ((AutoCompleteTextView) form.findViewById(R.id.dose_message)).getAdapter() != null);
        return form;
    }

    private static UpdateReminderActivity openAddForm() {
        return openEditor(new Intent(TestSupport.app(), UpdateReminderActivity.class));
    }

    private UpdateReminderActivity openEditForm() {
        Intent intent = new Intent(context, UpdateReminderActivity.class)
                .putExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID", stored.getReminderId());
        return openEditor(intent);
    }

    /**
     * Waits until the adapter holds the expected number of reminders, then measures and lays the
     * list out at 480 by 800 so its rows exist as child views that getChildAt and
     * findViewHolderForAdapterPosition can reach.
     */
    private ReminderActivity openList(int rows) {
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    @Test
    public void listShowsNextDoseAndRefill() {
        ReminderActivity activity = openList(1);
        // Row 0 is the only reminder; its expected dose and refill texts come from the stored
        // model, so the check does not depend on the current time.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        Reminder reminder = reminders().get(0);

        assertEquals("Lisinopril", ((TextView) row.findViewById(R.id.dose_message)).getText().toString());
        assertEquals(reminder.getNextDoseText(context), ((TextView) row.findViewById(R.id.dose)).getText().toString());
        assertFalse(reminder.getNextDoseText(context).isEmpty());
        // Two triggers give "2 doses", and with no day cleared the row reads "Every day".
        assertEquals("2 doses", ((TextView) row.findViewById(R.id.number_of_doses)).getText().toString());
        assertEquals("Every day", ((TextView) row.findViewById(R.id.days_of_week)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.refill).getVisibility());
        assertEquals(reminder.getNextRefillText(context), ((TextView) row.findViewById(R.id.refill)).getText().toString());
        assertFalse(reminder.getNextRefillText(context).isEmpty());

        // A tap edits the reminder; the add button opens an empty form.
        row.performClick();
        // getNextStartedActivity removes the intent it returns, so the add button's intent is read
        // next without the edit one in front of it.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateReminderActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(stored.getReminderId(), edit.getStringExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID"));
        activity.findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateReminderActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID"));
    }

    @Test
    public void addSavesReminderWithRefillAndSetsItsAlarms() {
        UpdateReminderActivity form = openAddForm();
        assertEquals(form.getString(R.string.add), text(form, R.id.edit_button));
        ((EditText) form.findViewById(R.id.dose_message)).setText("Metformin");
        ((CheckBox) form.findViewById(R.id.sunday_button)).setChecked(false);
        // With Sunday unchecked the other days stay set, as isSunday and isMonday show below; the
        // single dose time is 7:30.
        pickTime(form, R.id.add_dose_button, 7, 30);

        ((CompoundButton) form.findViewById(R.id.refill_switch)).setChecked(true);
        // Turning the refill switch on reveals the refill fields.
        assertEquals(View.VISIBLE, form.findViewById(R.id.refill_container).getVisibility());
        ((EditText) form.findViewById(R.id.refill_message)).setText("Refill Metformin");
        form.findViewById(R.id.start_date_button).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // The date picker is set to today's date, so the refill starts today.
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(form, R.id.refill_time_button, 10, 0);
        ((Spinner) form.findViewById(R.id.days_before_spinner)).setSelection(3);
        ((EditText) form.findViewById(R.id.dose_per_refill)).setText("20");
        // Spinner position 3 is saved as 3 days before the refill, and 20 as the doses per refill.
        form.findViewById(R.id.edit_button).performClick();

        TestSupport.idleUntil(form::isFinishing);
        assertEquals(2, reminders().size());
        // Load order is not assumed: whichever reminder is not the stored one is the new one.
        Reminder added = reminders().get(0).getReminderId().equals(stored.getReminderId()) ? reminders().get(1) : reminders().get(0);
        assertEquals("Metformin", added.getDoseMessage());
        assertFalse(added.isSunday());
        assertTrue(added.isMonday());
        assertEquals(1, added.getTriggers().size());
        // Trigger times are seconds after midnight: 7:30 is 7 * 3600 + 30 * 60 = 27000.
        assertEquals(Integer.valueOf(7 * 3600 + 30 * 60), added.getTriggers().get(0).getTriggerSeconds());
        assertTrue(added.isRefillActive());
        assertEquals("Refill Metformin", added.getRefillMessage());
        assertEquals(Integer.valueOf(3), added.getRemindDaysBeforeRefill());
        assertEquals(Integer.valueOf(20), added.getDosePerRefill());
        // Its dose and refill alarms are set.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Two alarms are set for the new reminder, one for the dose and one for the refill, and
        // the first scheduled one fires at the time nextDoseTime gives for it.
        assertEquals((long) RxAlarmReceiver.nextDoseTime(added), alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void noDoseTimeIsNotSaved() {
        UpdateReminderActivity form = openAddForm();
        ((EditText) form.findViewById(R.id.dose_message)).setText("Metformin");
        // Saving with a message but no dose time shows the missing-trigger message, keeps the form
        // open and leaves only the stored reminder.
        form.findViewById(R.id.edit_button).performClick();

        TestSupport.idleUntil(() -> TestSupport.shows(form, R.string.dose_triggers_missing));
        assertFalse(form.isFinishing());
        assertEquals(1, reminders().size());
    }

    @Test
    public void editLoadsAndUpdatesTheReminder() {
        // The form is filled from the stored reminder: 30 doses per refill, spinner item 2 for the
        // days before, and both triggers in the trigger list.
        UpdateReminderActivity form = openEditForm();
        assertEquals("Lisinopril", text(form, R.id.dose_message));
        assertTrue(((CompoundButton) form.findViewById(R.id.refill_switch)).isChecked());
        assertEquals("30", text(form, R.id.dose_per_refill));
        assertEquals(Integer.valueOf(2), ((Spinner) form.findViewById(R.id.days_before_spinner)).getSelectedItem());
        assertEquals(2, ((RecyclerView) form.findViewById(R.id.dose_trigger_list)).getAdapter().getItemCount());

        // API 26+: the menu opens the app's notification settings.
        shadowOf(form).clickMenuItem(R.id.action_settings);
        // The intent started by the settings item carries the app notification settings action.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        ((EditText) form.findViewById(R.id.dose_message)).setText("Lisinopril 20 mg");
        // A 13:00 dose added to the two stored ones gives three triggers, and the reminder count
        // staying at one shows the edit updated rather than added.
        pickTime(form, R.id.add_dose_button, 13, 0);
        form.findViewById(R.id.edit_button).performClick();

        TestSupport.idleUntil(form::isFinishing);
        assertEquals(1, reminders().size());
        assertEquals("Lisinopril 20 mg", reminders().get(0).getDoseMessage());
        assertEquals(3, reminders().get(0).getTriggers().size());
    }

    @Test
    public void deleteFromTheEditMenu() {
        UpdateReminderActivity form = openEditForm();
        // The stored reminder's alarms are scheduled first, so the delete can be shown to cancel
        // them.
        RxAlarmReceiver.scheduleAlarms(context, stored);

        shadowOf(form).clickMenuItem(R.id.action_delete);
        // Delete asks before removing; confirm presses the dialog's positive button.
        confirm();

        TestSupport.idleUntil(form::isFinishing);
        assertTrue(reminders().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void swipeDeletesAfterConfirming() throws Exception {
        ReminderActivity activity = openList(1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);

        // The swipe gesture ends in the helper's callback.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The helper's callback field is reached by reflection, which lets the test call onSwiped
        // as a finished left swipe would. The helper is taken as the list's first item decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Confirming the swipe removes the reminder, empties the adapter and shows the empty
        // state.
        confirm();

        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(reminders().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }
}
