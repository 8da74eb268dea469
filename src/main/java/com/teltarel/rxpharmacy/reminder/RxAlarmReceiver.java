/*
 * Schedules each reminder's dose and refill alarms with AlarmManager and, when one fires, posts
 * the matching notification and sets the next alarm of that kind. scheduleAlarms or the
 * single-kind schedulers compute a time with nextDoseTime or computeRefillSchedule and register an
 * exact wake-up broadcast back to this receiver. onReceive finds the stored reminder by the id
 * carried in the intent's data, notifies, then calls the same scheduler again, so the chain goes
 * on only while the reminder stays stored. cancelAlarms rebuilds the same two PendingIntents to
 * stop both alarms, and the overloads taking a Calendar let the time math run against a fixed now.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.NewsReminderDao;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets, cancels and receives the dose and refill alarms of reminders. Each reminder has one alarm
 * of each kind, told apart by the intent's action and data; when one fires its notification is
 * posted and the next alarm of that kind is set.
 */
public class RxAlarmReceiver extends BroadcastReceiver {

    /**
     * The action tells the two alarms of one reminder apart; onReceive treats any action other
     * than ACTION_DOSE as a refill.
     */
    private static final String ACTION_DOSE = "rxpharmacy.reminder.ACTION_DOSE_REMINDER";
    private static final String ACTION_REFILL = "rxpharmacy.reminder.ACTION_REFILL_REMINDER";

    // Must match the channels the Application class creates.
    static final String DOSE_CHANNEL_ID = "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID";
    static final String REFILL_CHANNEL_ID = "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID";

    /**
     * When the refill reminder of a supply is due.
     */
    public static class RefillSchedule {
        /**
         * Wall-clock time in epoch milliseconds; computeRefillSchedule builds it from
         * getTimeInMillis, so it is never null there.
         */
        private final Long triggerTime;

        RefillSchedule(Long triggerTime) {
            this.triggerTime = triggerTime;
        }

        public Long getTriggerTime() {
            return triggerTime;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reminder id travels as the scheme-specific part of the "reminder:" URI built in
        // getPendingIntent; a broadcast without data is ignored.
        String reminderId = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        // All stored reminders are scanned for the id, so a reminder deleted after its alarm was
        // set gets neither a notification nor a next alarm.
        ArrayList<Reminder> reminders = NewsReminderDao.getReminders(RxDatabaseHelper.getInstance(context).getReadableDatabase());
        if (reminderId == null || reminders == null) {
            return;
        }
        for (Reminder reminder : reminders) {
            if (!reminderId.equals(reminder.getReminderId())) {
                continue;
            }
            boolean dose = ACTION_DOSE.equals(intent.getAction());
            // Tapping the notification opens the app's launch activity, and auto-cancel removes
            // the notification at the same time.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    dose ? DOSE_CHANNEL_ID : REFILL_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_reminder_notification)
                    .setContentTitle(context.getString(dose ? R.string.reminder_dose_title : R.string.reminder_refill_title))
                    .setContentText(dose ? reminder.getDoseMessage() : reminder.getRefillMessage())
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 0))
                    .setAutoCancel(true);
            // The reminder's colour is the pharmacy's primary colour.
            if (reminder.getColor() != null) {
                builder.setColor(reminder.getColor());
            }
            // The tag is the reminder id and the id is 1 for doses and 2 for refills, so each
            // reminder shows at most one notification of each kind and a newer one replaces the
            // older.
            NotificationManagerCompat.from(context).notify(reminderId, dose ? 1 : 2, builder.build());

            // Rescheduling here keeps the chain going; the next time is worked out from the
            // current clock and must lie strictly after it.
            if (dose) {
                scheduleDoseAlarm(context, reminder);
            } else {
                scheduleRefillAlarm(context, reminder);
            }
        }
    }

    /**
     * Setting again replaces any earlier alarm of the same kind, because the PendingIntent
     * matches; each setter skips its kind when no time can be computed.
     */
    public static void scheduleAlarms(Context context, Reminder reminder) {
        scheduleDoseAlarm(context, reminder);
        scheduleRefillAlarm(context, reminder);
    }

    public static void scheduleDoseAlarm(Context context, Reminder reminder) {
        Long time = nextDoseTime(reminder);
        if (time != null) {
            setAlarm(context, time, getPendingIntent(context, reminder, ACTION_DOSE));
        }
    }

    public static void scheduleRefillAlarm(Context context, Reminder reminder) {
        // The refill alarm is set only while refill is active and the schedule can be computed;
        // otherwise an alarm already set is left as it is.
        RefillSchedule schedule = reminder.isRefillActive() ? computeRefillSchedule(reminder) : null;
        if (schedule != null) {
            setAlarm(context, schedule.getTriggerTime(), getPendingIntent(context, reminder, ACTION_REFILL));
        }
    }

    public static void cancelAlarms(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rebuilding with the same action, data and component makes each PendingIntent match the
        // one given to AlarmManager; cancelling the PendingIntent too drops it from the system.
        for (String action : new String[] { ACTION_DOSE, ACTION_REFILL }) {
            PendingIntent pendingIntent = getPendingIntent(context, reminder, action);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * The next dose: today at the first trigger still ahead if today is a scheduled day, otherwise
     * the first trigger of the next scheduled day. Null without triggers or days.
     */
    public static Long nextDoseTime(Reminder reminder) {
        return nextDoseTime(reminder, Calendar.getInstance());
    }

    /**
     * Example: now is Tuesday 09:00 on a scheduled day, with triggers at 30600 s (08:30) and 72000
     * s (20:00); 08:30 is past and 20:00 is ahead, so Tuesday 20:00 is returned. Triggers are
     * tried in list order and the first one later than now wins.
     */
    static Long nextDoseTime(Reminder reminder, Calendar now) {
        ArrayList<DoseReminderTrigger> triggers = reminder.getTriggers();
        if (CollectionUtils.isEmpty(triggers) || reminder.hasNoDays()) {
            return null;
        }
        if (reminder.isScheduledOn(now)) {
            for (DoseReminderTrigger trigger : triggers) {
                Calendar time = atSeconds(now, trigger.getTriggerSeconds());
                if (time.after(now)) {
                    return time.getTimeInMillis();
                }
            }
        }
        // Otherwise the day moves forward by the reminder's own count of days and takes the first
        // listed trigger; the clone leaves the caller's Calendar unchanged.
        Calendar day = (Calendar) now.clone();
        day.add(Calendar.DAY_OF_MONTH, reminder.daysUntilNextDose(now));
        return atSeconds(day, triggers.get(0).getTriggerSeconds()).getTimeInMillis();
    }

    /**
     * Doses are counted over the scheduled days from the refill start date; a supply runs out on
     * the day its last dose is taken and the next supply goes on from there. The reminder is due
     * the given days before that day at the refill time; the first one still ahead is returned.
     * Null when the refill is incomplete.
     */
    public static RefillSchedule computeRefillSchedule(Reminder reminder) {
        return computeRefillSchedule(reminder, Calendar.getInstance());
    }

    /**
     * Example: 5 doses per refill, 2 triggers a day, every day scheduled, start Monday: Monday 2,
     * Tuesday 4, Wednesday 6 runs out Wednesday with 1 left over; if that reminder is past,
     * Thursday 3 and Friday 5 give Friday with 0 left over.
     */
    static RefillSchedule computeRefillSchedule(Reminder reminder, Calendar now) {
        Integer dosePerRefill = reminder.getDosePerRefill();
        Integer refillSeconds = reminder.getRefillTriggerSeconds();
        ArrayList<DoseReminderTrigger> triggers = reminder.getTriggers();
        if (dosePerRefill == null || dosePerRefill <= 0 || refillSeconds == null
                || reminder.getRefillStartTimeMillis() <= 0 || CollectionUtils.isEmpty(triggers)
                || reminder.hasNoDays()) {
            return null;
        }
        Integer daysBefore = reminder.getRemindDaysBeforeRefill();

        // atSeconds replaces the time of day, so only the date of the refill start matters for the
        // refill time.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(reminder.getRefillStartTimeMillis());
        int doses = 0;
        // The loop ends only by returning; each pass covers one calendar day.
        while (true) {
            if (reminder.isScheduledOn(day)) {
                doses += triggers.size();
                if (doses >= dosePerRefill) {
                    // Leftover doses carry into the next supply instead of resetting to zero.
                    doses -= dosePerRefill;
                    Calendar time = atSeconds(day, refillSeconds);
                    // A null days-before puts the reminder on the run-out day itself.
                    time.add(Calendar.DAY_OF_MONTH, -(daysBefore == null ? 0 : daysBefore));
                    // Supplies whose reminder time has already passed are skipped, and counting
                    // goes on into the next supply.
                    if (time.after(now)) {
                        return new RefillSchedule(time.getTimeInMillis());
                    }
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Example: 30600 s gives hour 30600 / 3600 = 8, minute (30600 / 60) % 60 = 510 % 60 = 30 and
     * second 0, so 08:30:00 on the given day; the input Calendar is cloned, not changed.
     */
    private static Calendar atSeconds(Calendar day, int seconds) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        time.set(Calendar.MINUTE, (seconds / 60) % 60);
        time.set(Calendar.SECOND, seconds % 60);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device; AlarmManagerCompat.setExact
     * uses the exact-alarm call the platform level offers.
     */
    private static void setAlarm(Context context, long time, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * Request code 0 is shared, yet the alarms stay separate because Intent matching compares
     * action and data; FLAG_UPDATE_CURRENT reuses a matching PendingIntent, updating its extras.
     */
    private static PendingIntent getPendingIntent(Context context, Reminder reminder, String action) {
        Intent intent = new Intent(action, Uri.fromParts("reminder", reminder.getReminderId(), null),
                context, RxAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
