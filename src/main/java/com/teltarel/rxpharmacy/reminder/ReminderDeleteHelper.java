/*
 * Asks the user to confirm before deleting one reminder, then deletes it with a background
 * `RemoveReminderTask`. Cancel, dismissing the dialog, or a missing activity, reminder or view all
 * end in the optional `DeleteDismissCallback`. A confirmed delete does not call it. The given view
 * is made visible while the task runs, which also blocks a second delete. When the task completes,
 * the view is set to `hiddenVisibility` and the activity may be finished. Setters only affect
 * deletes that complete after they are called.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.async.RemoveReminderTask;
import com.teltarel.rxpharmacy.model.Reminder;

public class ReminderDeleteHelper {
    private Activity activity;
    private View view;
    private DeleteDismissCallback callback;
    private Reminder reminder;
    /**
     * GONE unless changed, applied to the view once deletion completes.
     */
    private int hiddenVisibility;
    private boolean finishOnDelete;

    public ReminderDeleteHelper(Activity activity, Reminder reminder, View view) {
        // Without a callback, every dismissal is silently ignored.
        this(activity, reminder, view, null);
    }

    public ReminderDeleteHelper(Activity activity, Reminder reminder, View view,
                                DeleteDismissCallback callback) {
        this.activity = activity;
        this.reminder = reminder;
        this.view = view;
        this.callback = callback;

        // Hide the view after a delete by default.
        hiddenVisibility = View.GONE;

        // Don't finish the activity by default.
        finishOnDelete = false;
    }

    /**
     * Sets the visibility that the affected view will be set to on a successful delete.
     */
    public void setHiddenVisibility(int visibility) {
        hiddenVisibility = visibility;
    }

    /**
     * Flag indicating if the activity should finish() after the reminder is deleted.
     */
    public void setFinishOnDelete(boolean shouldFinish) {
        finishOnDelete = shouldFinish;
    }

    public void showConfirmDialog() {
        // Any missing piece or a finishing activity reports a dismissal at once, and no dialog is
        // shown.
        if (activity == null || activity.isFinishing() || reminder == null || view == null) {
            notifyDismissed();
            return;
        }

        // Show a confirmation dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_reminder_dialog_title);
        builder.setMessage(R.string.delete_reminder_dialog_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteReminder();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyDismissed();
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back or an outside tap cancels the dialog without passing through the negative button,
        // so this listener reports those dismissals too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyDismissed();
            }
        });
        dialog.show();
    }

    private void deleteReminder() {
        if (activity == null || activity.isFinishing()) {
            notifyDismissed();
            return;
        }

        if (reminder == null || view == null) {
            notifyDismissed();
            return;
        }

        // The view must not be VISIBLE when the delete is confirmed. Otherwise nothing is deleted
        // and the callback is not called either.
        if (view.getVisibility() == View.VISIBLE) {
            // Deletion is in progress.
            return;
        }

        view.setVisibility(View.VISIBLE);

        // Track the event.
        Analytics.getInstance().logSystemEvent("Remove Reminder");

        // Delete the reminder.
        RemoveReminderTask.Callback removeCallback = new RemoveReminderTask.Callback() {
            @Override
            public void onComplete() {
                // Runs when the task reports completion. The view gets `hiddenVisibility`, e.g.
                // GONE by default or INVISIBLE after `setHiddenVisibility`.
                applyVisibility();

                // Finishing happens only when `setFinishOnDelete(true)` was called.
                if (finishOnDelete && activity != null) {
                    activity.finish();
                }
            }
        };
        new RemoveReminderTask(activity, removeCallback).execute(reminder);
    }

    private void notifyDismissed() {
        if (callback == null) {
            return;
        }

        callback.onDismissed();
    }

    private void applyVisibility() {
        if (view == null) {
            return;
        }

        view.setVisibility(hiddenVisibility);
    }

    public interface DeleteDismissCallback {
        void onDismissed();
    }
}
