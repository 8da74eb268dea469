/*
 * Two keyboard helpers: one routes every editor action on a text view to a callback, and the other
 * hides the soft keyboard for the window that a given view belongs to.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class KeyboardUtils {

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Runs the callback when the keyboard's action key (done, search, go...) is pressed.
     */
    public static void setActionCallback(TextView view, final ActionCallback callback) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                callback.onAction();
                // Returning true consumes every action whatever its id, so the text view's default
                // handling of that key does not run.
                return true;
            }
        });
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
