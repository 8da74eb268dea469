/*
 * Resolves the theme's selectableItemBackground attribute and sets it as a view's background
 * resource.
 */
package com.teltarel.rxpharmacy.common;

import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    /**
     * Gives a clickable row the theme's touch feedback.
     */
    public static void applyStyle(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }
}
