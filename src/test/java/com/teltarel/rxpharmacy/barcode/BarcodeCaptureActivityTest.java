/*
 * Tests how BarcodeCaptureActivity handles a detected barcode without a real camera. scan grants
 * the camera permission and starts the activity with a scan map and a location id. It then passes
 * a hand-built Barcode to a tracker from BarcodeTrackerFactory, the same object a detection would
 * reach. After the main looper idles for one second, the activity's result shows the outcome. In
 * every case shown, the map reads as "start,length" over the raw value: a good slice of digits
 * finishes the activity with RESULT_OK, while a start past the end or any letters leave
 * RESULT_CANCELED and keep the activity open.
 */
package com.teltarel.rxpharmacy.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * On the scanner's side, a barcode handed to the activity's tracker comes back as the
 * digits the location's scan map selects.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    /** Starts the scanner with a scan map and hands its tracker a barcode with the given value. */
    public static BarcodeCaptureActivity scan(String scanMap, String value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, BarcodeCaptureActivity.class)
                .putExtra(BarcodeCaptureActivity.EXTRA_SCAN_MAP, scanMap)
                .putExtra(BarcodeCaptureActivity.EXTRA_LOCATION_ID, "loc-1");
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();

        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        GraphicOverlay<BarcodeGraphic> overlay = (GraphicOverlay<BarcodeGraphic>) activity.findViewById(R.id.graphicOverlay);
        // onNewItem with tracking id 1 is where the barcode enters the activity, just as a fresh
        // detection would.
        new BarcodeTrackerFactory(overlay, activity).create(barcode).onNewItem(1, barcode);
        // Runs the work the tracker posted to the main looper so that the result is set before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void returnsTheDigitsTheScanMapSelects() {
        // "2,7" on "0012345678901" starts at index 2 and takes 7 characters, giving "1234567".
        BarcodeCaptureActivity activity = scan("2,7", "0012345678901");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1234567", shadowOf(activity).getResultIntent().getStringExtra(BarcodeCaptureActivity.EXTRA_BARCODE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanMapPastTheEndTakesTheRestOfTheValue() {
        // Starting at index 4 of the 8-character "99001234" leaves only 4 characters, so the
        // length 50 is cut to "1234".
        BarcodeCaptureActivity activity = scan("4,50", "99001234");

        assertEquals("1234", shadowOf(activity).getResultIntent().getStringExtra(BarcodeCaptureActivity.EXTRA_BARCODE));
    }

    @Test
    public void scanMapStartPastTheEndIsAReadFailure() {
        // Start 9 lies past the end of the 5-character "12345", so the result is canceled and the
        // activity stays open to scan again.
        BarcodeCaptureActivity activity = scan("9,3", "12345");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lettersAreRejectedAndScanningGoesOn() {
        // The slice "0,6" covers all of "RX12AB", and because it contains letters the value is
        // rejected.
        BarcodeCaptureActivity activity = scan("0,6", "RX12AB");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }
}
