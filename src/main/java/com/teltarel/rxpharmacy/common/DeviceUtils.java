package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeviceUtils {

    /**
     * True for a debuggable build: logs then stay in logcat.
     */
    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTablet(Context context) {
        // Smallest width does not change with rotation, so a tablet stays a tablet in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
