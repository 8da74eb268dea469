/*
 * Models one medication reminder, which has a dose schedule and an optional refill schedule. The
 * dose schedule is a 7-bit day mask plus a sorted list of DoseReminderTrigger times. The refill
 * schedule is a doses-per-refill count, a start time, a lead time in days and a time of day.
 * Reminders come from a Cursor row or a Parcel and are saved through toContentValues. Triggers and
 * color travel only in the Parcel and are not part of toContentValues. The text methods turn the
 * schedule into display strings, using RxAlarmReceiver to compute the next dose and refill times.
 * getDaysText caches its result, and setDayFlag clears that cache.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.AppSession;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.CursorHelper;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

/**
 * Prescription dose/refill schedule properties.
 */
public class Reminder implements Parcelable
{
    /**
     * Database row id. It is null for a reminder built with the no-argument constructor, and
     * toContentValues never writes it.
     */
    private Integer rowId;
    private String reminderId;

    //Dose
    private String doseMessage;
    /**
     * Bit index equals the toDayIndex value: Sunday is bit 0 (1), Monday bit 1 (2), and so on up
     * to Saturday bit 6 (64). 127 means every day.
     */
    private int dayOfWeekFlags;
    /**
     * Kept in ascending time order by addTrigger. It stays null until the first addTrigger or
     * setTriggers call, and the Cursor constructor does not load it.
     */
    private ArrayList<DoseReminderTrigger> triggers;

    //Refill
    private String refillMessage;
    private Integer dosePerRefill;
    /**
     * Epoch milliseconds. A value of 0 or less is read as unset by getRefillStartText.
     */
    private long refillStartTimeMillis;
    private Integer remindDaysBeforeRefill;
    private Integer refillTriggerSeconds;
    /**
     * The stored flag. isRefillActive also requires a positive dosePerRefill, but
     * getNextRefillText reads this field directly.
     */
    private boolean refillActive;

    private Integer color;

    /**
     * Result cached by getDaysText. setDayFlag resets it to null whenever a day changes.
     */
    private String cachedDaysText;

    /**
     * A new reminder gets a random UUID as its ID, runs on every day, and takes the pharmacy's
     * primary colour. rowId stays null until it is loaded from the database.
     */
    public Reminder() {
        this.reminderId = UUID.randomUUID().toString();
        //All seven day bits set.
        this.dayOfWeekFlags = 127;
        this.color = AppSession.getInstance().getPrimaryColor();
    }

    /**
     * Creates a {@link Reminder}.
     *
     * @param cursor {@link Cursor}
     */
    public Reminder(Cursor cursor) {
        this.rowId = CursorHelper.getInt(cursor, "_id");
        this.reminderId = CursorHelper.getString(cursor, "ReminderId");
        this.doseMessage = CursorHelper.getString(cursor, "DoseMessage");
        // The Cursor constructor loads neither triggers nor color, so both stay null until they
        // are set.
        this.dayOfWeekFlags = CursorHelper.getInt(cursor, "DayOfWeekFlags");
        this.refillMessage = CursorHelper.getString(cursor, "RefillMessage");
        this.dosePerRefill = CursorHelper.getInteger(cursor, "DosePerRefill");
        this.refillStartTimeMillis = CursorHelper.getLong(cursor, "RefillStartTimeMillis");
        this.remindDaysBeforeRefill = CursorHelper.getInteger(cursor, "RemindDaysBeforeRefill");
        this.refillTriggerSeconds = CursorHelper.getInteger(cursor, "RefillTriggerSecondsFromMidnight");
        this.refillActive = CursorHelper.getBoolean(cursor, "IsRefillActive");
    }

    /**
     * Field order must match writeToParcel exactly. A presence byte comes before each nullable
     * Integer, and triggers come before color.
     */
    protected Reminder(Parcel in) {
        reminderId = in.readString();
        doseMessage = in.readString();
        dayOfWeekFlags = in.readInt();
        if (in.readByte() == 0) {
            rowId = null;
        } else {
            rowId = in.readInt();
        }
        refillMessage = in.readString();
        if (in.readByte() == 0) {
            dosePerRefill = null;
        } else {
            dosePerRefill = in.readInt();
        }
        refillStartTimeMillis = in.readLong();
        if (in.readByte() == 0) {
            remindDaysBeforeRefill = null;
        } else {
            remindDaysBeforeRefill = in.readInt();
        }
        if (in.readByte() == 0) {
            refillTriggerSeconds = null;
        } else {
            refillTriggerSeconds = in.readInt();
        }
        refillActive = in.readByte() != 0;
        triggers = in.createTypedArrayList(DoseReminderTrigger.CREATOR);
        if (in.readByte() == 0) {
            color = null;
        } else {
            color = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reminderId);
        dest.writeString(doseMessage);
        dest.writeInt(dayOfWeekFlags);
        if (rowId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(rowId);
        }
        dest.writeString(refillMessage);
        if (dosePerRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(dosePerRefill);
        }
        dest.writeLong(refillStartTimeMillis);
        if (remindDaysBeforeRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(remindDaysBeforeRefill);
        }
        if (refillTriggerSeconds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(refillTriggerSeconds);
        }
        dest.writeByte((byte) (refillActive ? 1 : 0));
        dest.writeTypedList(triggers);
        if (color == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(color);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    /**
     * Sets the refill trigger time.
     *
     * @param hour Hour of day.
     * @param minute Minute.
     */
    public void setRefillTime(int hour, int minute) {
        // Stores the time through CollectionUtils.toSeconds, the same conversion used for dose
        // triggers.
        refillTriggerSeconds = CollectionUtils.toSeconds(hour, minute);
    }

    /**
     * Adds a trigger.
     *
     * @param hour Trigger hour.
     * @param minute Trigger minute.
     */
    public void addTrigger(int hour, int minute) {
        // The list is created the first time it is needed, because reminders loaded from a Cursor
        // start with no list.
        if (triggers == null) {
            triggers = new ArrayList<DoseReminderTrigger>();
        }

        int triggerSeconds = CollectionUtils.toSeconds(hour, minute);
        // Binds the trigger to this reminder's ID so that the trigger's equals check can spot a
        // duplicate.
        DoseReminderTrigger trigger = new DoseReminderTrigger(reminderId, triggerSeconds);
        // A time already in the list is skipped. For example, adding 8:00 twice keeps one entry.
        // The sort runs only after an insert and keeps the list in ascending time order.
        if (!triggers.contains(trigger)) {
            triggers.add(trigger);
            Collections.sort(triggers, new DoseReminderTrigger.TriggerTimeComparator());
        }
    }

    public void removeTrigger(DoseReminderTrigger trigger) {
        // Does nothing when the list is null or empty. Otherwise remove matches by equals, so any
        // trigger with the same reminder ID and time is removed.
        if (CollectionUtils.isEmpty(triggers)) {
            return;
        }
        triggers.remove(trigger);
    }

    public Integer getRowId() {
        return rowId;
    }

    public String getReminderId() {
        return reminderId;
    }

    public String getDoseMessage() {
        return doseMessage;
    }

    public void setDoseMessage(String doseMessage) {
        this.doseMessage = doseMessage;
    }

    public String getRefillMessage() {
        return refillMessage;
    }

    public void setRefillMessage(String refillMessage) {
        this.refillMessage = refillMessage;
    }

    public Integer getDosePerRefill() {
        return dosePerRefill;
    }

    public void setDosePerRefill(Integer dosePerRefill) {
        this.dosePerRefill = dosePerRefill;
    }

    public long getRefillStartTimeMillis() {
        return refillStartTimeMillis;
    }

    public void setRefillStartTimeMillis(long refillStartTimeMillis) {
        this.refillStartTimeMillis = refillStartTimeMillis;
    }

    public Integer getRemindDaysBeforeRefill() {
        return remindDaysBeforeRefill;
    }

    public void setRemindDaysBeforeRefill(Integer remindDaysBeforeRefill) {
        this.remindDaysBeforeRefill = remindDaysBeforeRefill;
    }

    public Integer getRefillTriggerSeconds() {
        return refillTriggerSeconds;
    }

    public boolean isRefillActive() {
        // For example, with refillActive true and dosePerRefill 0 or null, this returns false.
        if ((dosePerRefill == null) || (dosePerRefill <= 0)) {
            return false;
        }
        return refillActive;
    }

    public void setRefillActive(boolean refillActive) {
        this.refillActive = refillActive;
    }

    public ArrayList<DoseReminderTrigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(ArrayList<DoseReminderTrigger> triggers) {
        this.triggers = triggers;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setSunday(boolean checked) {
        // Each day setter passes that day's single bit from the layout on dayOfWeekFlags.
        setDayFlag(1, checked);
    }

    public void setMonday(boolean checked) {
        setDayFlag(2, checked);
    }

    public void setTuesday(boolean checked) {
        setDayFlag(4, checked);
    }

    public void setWednesday(boolean checked) {
        setDayFlag(8, checked);
    }

    public void setThursday(boolean checked) {
        setDayFlag(16, checked);
    }

    public void setFriday(boolean checked) {
        setDayFlag(32, checked);
    }

    public void setSaturday(boolean checked) {
        setDayFlag(64, checked);
    }

    /**
     * Checks if this {@link Reminder} is scheduled on the specified date. Note: does not account for
     * refill schedule.
     *
     * @param calendar Calendar object.
     * @return {@code true} if this {@link Reminder} is scheduled on this date, {@code false} otherwise.
     */
    public boolean isScheduledOn(Calendar calendar) {
        // For example, a Wednesday gives index 3, so the mask is 1 << 3 = 8.
        int flags = 1 << toDayIndex(calendar);
        return hasDayFlag(flags);
    }

    /**
     * Returns the number of days until the next dose.
     *
     * @param now Current date and time.
     * @return Number of days until the next scheduled day (1 or more), {@code null} if {@code now}
     * is {@code null}.
     */
    public Integer daysUntilNextDose(Calendar now) {
        if (now == null) {
            return null;
        }

        // Counting starts from tomorrow, so the result is always at least 1.
        int index = toDayIndex(now);
        index = (index + 1) % 7;

        int daysLater = 1;
        // Example: now is Friday (index 5) and only Monday (bit 2) is set. Saturday misses and
        // gives daysLater 2, Sunday misses and gives 3, and Monday hits, so the result is 3. If
        // today is the only day set, the loop reaches it after six misses and returns 7. With no
        // days set, all seven checks miss and the result is 8.
        for (int i=0; i<7; i++) {
            int dayFlag = 1 << index;

            if (hasDayFlag(dayFlag)) {
                break;
            }

            index = (index + 1) % 7;
            daysLater++;
        }

        return daysLater;
    }

    /**
     * Converts the specified {@link Calendar} day to an index (Sunday = 0, Monday = 1, etc.)
     *
     * @param calendar CAlendar
     * @return Day index.
     */
    public static int toDayIndex(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        switch (day) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
            // Any value that is not a weekday constant falls through to index 0, the same as
            // Sunday.
            default:
                return 0;
        }
    }

    public String getDaysText(Context context) {
        // An empty result is never served from the cache. With no days set, the builder stays
        // empty, so the text is rebuilt on every call.
        if (!TextUtils.isEmpty(cachedDaysText)) {
            return cachedDaysText;
        }

        Resources resources = context.getResources();

        // hasDayFlag needs every bit of the mask, so this branch runs only when all seven days are
        // set.
        if (hasDayFlag(127)) {
            //Every day.
            cachedDaysText = resources.getString(R.string.every_day);
        } else {
            //Get last enabled day.
            int lastDay = 0;
            // Finds the highest set day so the comma loop can leave out a trailing separator.
            for (int index = 0; index < 7; index++) {
                int dayFlag = 1 << index;
                if (hasDayFlag(dayFlag)) {
                    lastDay = index;
                }
            }

            StringBuilder builder = new StringBuilder();
            // Example: flags 2|8|32 (Monday, Wednesday, Friday) give lastDay 5 and produce three
            // abbreviations joined by ", " with no comma after the last one.
            for (int index = 0; index < 7; index++) {
                int dayFlag = 1 << index;

                if (!hasDayFlag(dayFlag)) {
                    continue;
                }

                // Each dayFlag here is a single bit from 1 to 64, so a matching resource is always
                // found.
                int abbreviationId = getDayAbbreviationRes(dayFlag);
                if (abbreviationId > 0) {
                    builder.append(resources.getString(abbreviationId));

                    if (index < lastDay) {
                        builder.append(", ");
                    }
                }
            }
            cachedDaysText = builder.toString();
        }
        return cachedDaysText;
    }

    public boolean isSunday() {
        return hasDayFlag(1);
    }

    public boolean isMonday() {
        return hasDayFlag(2);
    }

    public boolean isTuesday() {
        return hasDayFlag(4);
    }

    public boolean isWednesday() {
        return hasDayFlag(8);
    }

    public boolean isThursday() {
        return hasDayFlag(16);
    }

    public boolean isFriday() {
        return hasDayFlag(32);
    }

    public boolean isSaturday() {
        return hasDayFlag(64);
    }

    public String getDoseCountText(Context context) {
        // With no triggers the method returns an empty string instead of a zero count.
        if (CollectionUtils.isEmpty(triggers)) {
            return "";
        }

        int triggersCount = triggers.size();
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        return context.getResources().getQuantityString(R.plurals.number_of_doses,
                triggersCount, triggersCount);
    }

    /**
     * Retrieves a string of when the next dose should be taken.
     *
     * @param context Context.
     * @return Date and time (if applicable) of the next dose.
     */
    public String getNextDoseText(Context context) {
        // RxAlarmReceiver computes the next dose time. A null result means there is no upcoming
        // dose, shown as an empty string.
        Long doseTimeMillis = RxAlarmReceiver.nextDoseTime(this);

        if (doseTimeMillis == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(doseTimeMillis);

        boolean isToday = CollectionUtils.isToday(calendar);
        boolean isTomorrow = CollectionUtils.isTomorrow(calendar);

        // Today and tomorrow show only the time inside a localized "today" or "tomorrow" phrase.
        // Later dates get a full date-and-time format.
        if (isToday || isTomorrow) {
            //Format time on the same or the next day.
            String timeText = DateFormat.format(CollectionUtils.getTimeFormat(context), calendar).toString();
            int resId = isToday ? R.string.today_at_time : R.string.tomorrow_at_time;
            return context.getResources().getString(resId, timeText);
        }

        //Format time a few days later, including the date.
        return DateFormat.format(CollectionUtils.getDateTimeFormat(context), calendar).toString();
    }

    /**
     * Retrieves a string of when the next refill should be taken.
     *
     * @param context Context.
     * @return Date of the next refill.
     */
    public String getNextRefillText(Context context) {
        // Reads the raw refillActive field, so dosePerRefill is not checked here, unlike
        // isRefillActive.
        if (!refillActive) {
            return "";
        }

        RxAlarmReceiver.RefillSchedule refillSchedule = RxAlarmReceiver.computeRefillSchedule(this);

        if (refillSchedule == null) {
            return "";
        }

        // Both the schedule and its trigger time can be null, and either case yields an empty
        // string.
        Long reminderTimeMillis = refillSchedule.getTriggerTime();

        if (reminderTimeMillis == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reminderTimeMillis);

        boolean isToday = CollectionUtils.isToday(calendar);
        boolean isTomorrow = CollectionUtils.isTomorrow(calendar);

        // Dates after tomorrow show only the date, in REFILL_DATE_FORMAT. Today and tomorrow show
        // a word and no time.
        if (!(isToday || isTomorrow)) {
            return DateFormat.format(CollectionUtils.REFILL_DATE_FORMAT, calendar).toString();
        }

        int resId = isToday ? R.string.today : R.string.tomorrow;
        return context.getResources().getString(resId);
    }

    /**
     * Gets the formatted refill time.
     *
     * @param context Context.
     * @return Refill time text.
     */
    public String getRefillTimeText(Context context) {
        return CollectionUtils.formatSecondsFromMidnight(context, refillTriggerSeconds);
    }

    /**
     * Gets the refill start date.
     *
     * @param context Context.
     */
    public String getRefillStartText(Context context) {
        // Returns empty text when the start time is zero or negative, meaning it was never set.
        if (refillStartTimeMillis <= 0) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(refillStartTimeMillis);
        return DateFormat.format(CollectionUtils.START_DATE_FORMAT, calendar).toString();
    }

    public boolean hasNoDays() {
        boolean hasNoDays = true;

        // Checks each of the seven day bits. The result is true only when dayOfWeekFlags has none
        // of bits 0 to 6 set.
        for (int i=0; i<7; i++) {
            int dayFlag = 1 << i;
            if (hasDayFlag(dayFlag)) {
                hasNoDays = false;
            }
        }
        return hasNoDays;
    }

    private void setDayFlag(int dayFlag, boolean selected) {
        if (selected) {
            dayOfWeekFlags |= dayFlag;
        } else {
            // Clears only the given bit and leaves the other days as they are.
            dayOfWeekFlags &= ~dayFlag;
        }
        // Setting the cache to null makes the next getDaysText call rebuild its text from the new
        // flags.
        cachedDaysText = null;
    }

    public boolean hasDayFlag(int dayFlag) {
        // Returns true only when all bits of the mask are set. For example, hasDayFlag(127) means
        // every day, not any day.
        return (dayOfWeekFlags & dayFlag) == dayFlag;
    }

    /**
     * Converts this object to {@link ContentValues}.
     *
     * @return {@link ContentValues}.
     */
    public ContentValues toContentValues() {
        // rowId, triggers and color are not written here. IDs and flags use put directly, while
        // nullable fields go through CursorHelper's put helpers.
        ContentValues contentValues = new ContentValues();
        contentValues.put("ReminderId", reminderId);
        CursorHelper.putString(contentValues, "DoseMessage", doseMessage);
        contentValues.put("DayOfWeekFlags", dayOfWeekFlags);
        CursorHelper.putString(contentValues, "RefillMessage", refillMessage);
        CursorHelper.putInteger(contentValues, "DosePerRefill", dosePerRefill);
        CursorHelper.putLong(contentValues, "RefillStartTimeMillis", refillStartTimeMillis);
        CursorHelper.putInteger(contentValues, "RemindDaysBeforeRefill", remindDaysBeforeRefill);
        CursorHelper.putInteger(contentValues, "RefillTriggerSecondsFromMidnight", refillTriggerSeconds);
        contentValues.put("IsRefillActive", refillActive);
        return contentValues;
    }

    /**
     * Accepts only a single-day bit. Any other value, including a combined mask, returns 0.
     */
    private int getDayAbbreviationRes(int flag) {
        switch (flag) {
            case 1:
                return R.string.sunday_abbreviation;
            case 2:
                return R.string.monday_abbreviation;
            case 4:
                return R.string.tuesday_abbreviation;
            case 8:
                return R.string.wednesday_abbreviation;
            case 16:
                return R.string.thursday_abbreviation;
            case 32:
                return R.string.friday_abbreviation;
            case 64:
                return R.string.saturday_abbreviation;
        }
        return 0;
    }
}
