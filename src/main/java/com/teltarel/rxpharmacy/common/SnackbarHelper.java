/*
 * Shows a Snackbar with a string resource on a given view, in short, long or indefinite duration,
 * with an OK action coloured from the app's resources. Each public method forwards to one private
 * builder with its duration and an optional click listener.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.teltarel.a1543587138.R;

public class SnackbarHelper {
  public static void showShort(Activity activity, View layout, int messageId) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_SHORT, null);
  }

  public static void showLong(Activity activity, View layout, int messageId) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_LONG, null);
  }

  public static void showError(Activity activity, View layout, int messageId) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_LONG, null);
  }

  public static void showIndefinite(Activity activity, View layout, int messageId) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_INDEFINITE, null);
  }

  public static void showLongWithAction(Activity activity, View layout, int messageId, View.OnClickListener listener) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_LONG, listener);
  }

  public static void showIndefiniteWithAction(Activity activity, View layout, int messageId, View.OnClickListener listener) {
    showSnackbar(activity, layout, messageId, Snackbar.LENGTH_INDEFINITE, listener);
  }

  private static void showSnackbar(Activity activity, View layout, int messageId, int duration, View.OnClickListener listener) {
    // Nothing is shown when the view or activity is missing or the activity is finishing, so
    // callers need no checks of their own.
    if ((layout == null) || (activity == null) || activity.isFinishing()) {
      return;
    }

    Snackbar snackbar = Snackbar.make(layout, messageId, duration);
    // Without a caller's listener a no-op one is still set, because the OK button only appears
    // with a listener and tapping it dismisses the snackbar.
    snackbar.setAction(android.R.string.ok, listener == null ? new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dummy placeholder to hide the snackbar
      }
    } : listener);
    snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action));
    snackbar.show();
  }
}
