/*
 * Tests Logger's two outputs by changing FLAG_DEBUGGABLE on the app's ApplicationInfo before
 * logging. With the flag cleared, the line shows up in TestSupport.standIn().logLines() as "Error
 * tag: message". With the flag set, the line goes to logcat, read here through ShadowLog, and the
 * number of sent lines stays the same.
 */
package com.teltarel.rxpharmacy.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.teltarel.rxpharmacy.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    // A release build sends its log lines to the service's /log.
    @Test
    public void sendsLinesToTheServiceWhenNotDebuggable() {
        // The &= ~ clears only the debuggable bit and leaves every other flag as it was.
        TestSupport.app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        Logger.getInstance().error("LoggerTest", "disk full");

        // Sending happens asynchronously, so the test polls for the formatted line "Error
        // LoggerTest: disk full".
        TestSupport.idleUntil(() -> TestSupport.standIn().logLines().contains("Error LoggerTest: disk full"));
    }

    // A debug build keeps its lines in logcat and sends nothing.
    @Test
    public void keepsLinesInLogcatWhenDebuggable() {
        TestSupport.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The count is taken before logging because lines from earlier tests may already be there.
        int sent = TestSupport.standIn().logLines().size();

        Logger.getInstance().warn("LoggerTest", "low battery");

        // Takes the first logcat entry recorded under this tag.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("LoggerTest").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("low battery", item.msg);
        assertEquals(sent, TestSupport.standIn().logLines().size());
    }
}
