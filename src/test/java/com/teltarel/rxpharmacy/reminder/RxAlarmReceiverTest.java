/*
 * Checks RxAlarmReceiver's scheduling arithmetic against fixed January 2024 times, and its alarm
 * and notification path under Robolectric. nextDoseTime and computeRefillSchedule are given an
 * explicit current time, so the results do not depend on the clock. The last test saves a
 * reminder, schedules its alarm, fires it through the AlarmManager shadow and idles the main
 * looper before reading the posted notifications. The shared reminder has triggers at 20:00 and
 * 8:00, added in that order.
 */
package com.teltarel.rxpharmacy.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RxAlarmReceiverTest {

    /**
     * Local-time calendar on the given January 2024 day with zero minutes; Calendar.JANUARY is
     * needed because GregorianCalendar months count from zero.
     */
    private static Calendar at(int day, int hour) {
        // January 2024: the 8th is a Monday.
        return new GregorianCalendar(2024, Calendar.JANUARY, day, hour, 0);
    }

    private static Reminder reminder() {
        Reminder reminder = new Reminder();
        reminder.setDoseMessage("Take Amoxicillin");
        reminder.addTrigger(20, 0);
        reminder.addTrigger(8, 0);
        return reminder;
    }

    // The next dose is today's next trigger, else the first trigger of the next scheduled day.
    @Test
    public void nextDoseTime() {
        Reminder reminder = reminder();
        // At noon on Wednesday the 10th the next trigger is 20:00 that day; at 21:00 both have
        // passed, so the next dose is 8:00 on the 11th.
        assertEquals(at(10, 20).getTimeInMillis(), (long) RxAlarmReceiver.nextDoseTime(reminder, at(10, 12)));
        assertEquals(at(11, 8).getTimeInMillis(), (long) RxAlarmReceiver.nextDoseTime(reminder, at(10, 21)));

        // Mondays only: from Wednesday evening to next Monday morning.
        reminder.setSunday(false); reminder.setTuesday(false); reminder.setWednesday(false);
        reminder.setThursday(false); reminder.setFriday(false); reminder.setSaturday(false);
        // With only Monday left, 21:00 on Wednesday the 10th moves to the first trigger, 8:00, on
        // Monday the 15th.
        assertEquals(at(15, 8).getTimeInMillis(), (long) RxAlarmReceiver.nextDoseTime(reminder, at(10, 21)));

        // A reminder with no triggers has no next dose, so null is returned.
        assertNull(RxAlarmReceiver.nextDoseTime(new Reminder(), at(10, 12)));
    }

    // Ten doses at two a day last from Monday to Friday; two days before is Wednesday at the
    // refill time. Once that passed, the next supply runs out the next Wednesday.
    @Test
    public void refillSchedule() {
        Reminder reminder = reminder();
        reminder.setRefillActive(true);
        reminder.setRefillStartTimeMillis(at(8, 10).getTimeInMillis());
        reminder.setRefillTime(9, 0);
        reminder.setRemindDaysBeforeRefill(2);
        // With no doses-per-refill count set, no refill schedule can be computed and the result is
        // null.
        assertNull(RxAlarmReceiver.computeRefillSchedule(reminder, at(9, 12)));

        reminder.setDosePerRefill(10);
        // Checked at noon on Tuesday the 9th, the Wednesday 9:00 reminder is still ahead.
        assertEquals(at(10, 9).getTimeInMillis(),
                (long) RxAlarmReceiver.computeRefillSchedule(reminder, at(9, 12)).getTriggerTime());
        // By noon on the 11th that reminder has passed, so it moves to two days before the next
        // run-out, Monday the 15th at 9:00.
        assertEquals(at(15, 9).getTimeInMillis(),
                (long) RxAlarmReceiver.computeRefillSchedule(reminder, at(11, 12)).getTriggerTime());
    }

    // The dose alarm fires, its notification is posted on the dose channel and the next
    // dose alarm is set.
    @Test
    public void firedAlarmPostsNotificationAndSetsTheNextOne() {
        Context context = TestSupport.app();
        PharmacyDao.savePharmacy(context, TestSupport.db(), new Pharmacy(TestSupport.PHARMACY_ID));
        Reminder reminder = reminder();
        NewsReminderDao.saveReminder(context, TestSupport.db(), reminder);
        RxAlarmReceiver.scheduleAlarms(context, reminder);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // No refill is active on this reminder, so scheduling sets a single alarm, for the next
        // dose.
        assertEquals(1, scheduled.size());
        assertEquals((long) RxAlarmReceiver.nextDoseTime(reminder), scheduled.get(0).getTriggerAtMs());

        alarms.fireAlarm(scheduled.get(0));
        // Idling the main looper lets the receiver finish handling the fired alarm before
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(RxAlarmReceiver.DOSE_CHANNEL_ID, posted.get(0).getChannelId());
        assertEquals("Take Amoxicillin", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One alarm is scheduled again after firing, taken as the following dose.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Cancelling removes that alarm, leaving none scheduled.
        RxAlarmReceiver.cancelAlarms(context, reminder);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
