package com.teltarel.rxpharmacy.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.barcode.camera.CameraChecker;
import com.teltarel.rxpharmacy.barcode.camera.CameraSourcePreview;
import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Activity that scans a barcode with the rear facing camera and returns its numeric value as the result.
 */
public final class BarcodeCaptureActivity extends android.support.v7.app.AppCompatActivity
        implements BarcodeTracker.BarcodeUpdateListener {

    public static final String EXTRA_LOCATION_ID = "rxpharmacy.barcode.extra.EXTRA_LOCATION_ID";
    /**
     * Value format is "<start>,<count>"; see parseScanMap.
     */
    public static final String EXTRA_SCAN_MAP = "rxpharmacy.barcode.extra.EXTRA_SCAN_MAP";
    public static final String EXTRA_USE_FLASH = "rxpharmacy.barcode.extra.EXTRA_USE_FLASH";
    /**
     * Key of the digits-only result, set together with RESULT_OK.
     */
    public static final String EXTRA_BARCODE = "rxpharmacy.barcode.extra.EXTRA_BARCODE";
    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Request code passed to the Google Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // range of the barcode value taken from the scan map
    private Integer startIndex;
    /**
     * Both stay null unless a valid scan map was given, and then the whole barcode value is used.
     * endIndex is exclusive.
     */
    private Integer endIndex;

    // local variables
    private String locationId;

    // UI
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    // camera
    private CameraChecker cameraSource;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // read parameters from the intent used to launch the activity.
        final boolean useFlash = getIntent().getBooleanExtra(EXTRA_USE_FLASH, false);
        // locationId must be read before parseScanMap, which uses it in its log messages.
        locationId = getIntent().getStringExtra(EXTRA_LOCATION_ID);
        parseScanMap( getIntent().getStringExtra(EXTRA_SCAN_MAP) );

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The camera starts here only when permission is already held; otherwise startCamera runs
        // from onRequestPermissionsResult.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(useFlash);
        } else {
            requestCameraPermission();
        }
    }


    /**
     * Parses the scan map used to extract the contents of the barcode. Only numeric barcodes are currently supported.
     * This should be in the format: <startIndex>,<numberOfCharacters> (e.g the contents of the barcode is expected to
     * start at startIndex and continue for numberOfCharacters). This will be used to start and stop the substring in
     * the barcode value. If the chunk extends beyond the end of the string, the end of the string will be used instead.
     *
     * @param scanMap
     *        The string representation of the scan map, in the format above.
     */
    private void parseScanMap( final String scanMap ) {
        // A missing or empty map leaves startIndex and endIndex null, so the full barcode is used.
        if (TextUtils.isEmpty(scanMap)) return;

        // split it into 2 components
        final String[] parts = scanMap.split(",");

        // check for 2 components
        if (parts.length != 2) {
            // The wtf report is sent only when a location id is known; the map is ignored either
            // way.
            if (!TextUtils.isEmpty(locationId)) {
                Logger.getInstance().wtf( TAG, "Invalid scanMap for: " + locationId );
            }
            return;
        }

        // split up into individual components
        final String startIndexString = parts[0];
        final String numCharsString = parts[1];
        // A leading comma, as in ",5", arrives here with an empty first part. A trailing one, as
        // in "5,", is dropped by split and already failed the length check.
        if ( TextUtils.isEmpty(startIndexString) || TextUtils.isEmpty(numCharsString) ) return;

        // convert the index and the number of characters to ints
        Integer startIndexInt = null;
        Integer numChars = null;
        // A part that does not parse, e.g. " 3" with a space, leaves a null, and the map is
        // ignored without any log.
        try {
            startIndexInt = Integer.parseInt(startIndexString);
            numChars = Integer.parseInt(numCharsString);
        } catch ( NumberFormatException e ) {
            // no-op
        }
        if ( ( startIndexInt == null ) || ( numChars == null ) ) return;

        // verify that the params are valid
        if ( numChars <= 0 ) {
            if (!TextUtils.isEmpty(locationId)) {
                Logger.getInstance().wtf( TAG, "Number of characters invalid for: " + locationId );
            }
            return;
        }
        // A negative start is clamped to 0 rather than rejected, and the count is kept, e.g.
        // "-2,5" gives 0 to 5.
        if ( startIndexInt < 0 ) {
            startIndexInt = 0;
            if (!TextUtils.isEmpty(locationId)) {
                Logger.getInstance().wtf( TAG, "Scan map start is negative for: " + locationId );
            }
        }

        // save the start and the end of the chunk of the barcode to wach for.
        startIndex = startIndexInt;
        // Worked example: "3,6" gives start 3 and end 9, which selects characters 3 to 8. A start
        // plus count past Integer.MAX_VALUE wraps to a negative end; substring then throws, and
        // the scan is read as a failure.
        endIndex = startIndexInt + numChars;
    }


    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When this check is false, the request goes out at once. Otherwise it waits for a tap on
        // the layout or on the snackbar action.
        if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity activity = this;

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        View parent = findViewById(R.id.topLayout);
        // A tap anywhere on topLayout sends the request, as does the snackbar action.
        parent.setOnClickListener(listener);
        SnackbarHelper.showIndefiniteWithAction( this, graphicOverlay, R.string.camera_permission_rationale, listener );
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    /**
     * Creates the barcode detector and the camera source.
     *
     * @param useFlash
     *        Boolean indicating whether or not the flash should be used.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeFactory).build());

        // Even when this branch runs, the camera source is still built below; the only extra step
        // is the low storage warning.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for this sticky broadcast only returns the last sticky
            // intent. A non-null result means the low storage condition is current.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.barcode_dectector_low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.barcode_dectector_low_storage_error));
            }
        }

        // Creates the camera source: back facing camera (0), 1600x1024 preview, 15 fps, auto focus.
        CameraChecker.Builder builder = new CameraChecker.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true);

        // apply the flash setting specified in the intent
        final String flashMode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;

        cameraSource = builder.setFlashMode(flashMode).build();

        // display some instructions
        SnackbarHelper.showLongWithAction( this, graphicOverlay, R.string.barcode_scanning_instructions, null );
    }


    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onPause stops the preview but keeps cameraSource, so each resume restarts the same
        // source.
        resumeCameraSource();

        Analytics.getInstance().logPageView( "Barcode scanner" );
    }


    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }


    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }


    /**
     * Callback for the result from requesting permissions.
     * <p/>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is interrupted. In
     * this case you will receive empty permissions and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode
     *         The request code passed with the permission request.
     * @param permissions
     *         The requested permissions.
     * @param grantResults
     *         The grant results for the corresponding permissions which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *         or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     * @see #requestCameraPermission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults, as from an interrupted request, is handled as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean useFlash = getIntent().getBooleanExtra(EXTRA_USE_FLASH, false);
            startCamera(useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Both the OK button and cancel finish without setting a result, so the caller receives
        // RESULT_CANCELED.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( this, android.R.style.Theme_Material_Light_Dialog );
        builder.setTitle(R.string.camera_permission_rejected_dialog_title)
                .setMessage(R.string.camera_permission_rejected_dialog_message)
                .setPositiveButton(android.R.string.ok, listener);

        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        finish();
                    }
                } );

        dialog.show();
    }


//-----------------------
// Camera handling
//-----------------------

    /**
     * Checks Google Play services availability and starts or restarts the camera source, if it exists.
     */
    private void resumeCameraSource() {
        // 0 means Google Play services are available
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The error dialog is shown, but the camera start below still runs.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dialog.show();
        }

        if ( cameraSource != null ) {
            try {
                // After an IOException the source is released and set to null. Later resumes then
                // skip the camera, because startCamera runs only from onCreate or after a
                // permission grant.
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

//-----------------------
// Graphic tracking
//-----------------------

    /**
     * Called when a barcode is detected. This parses the barcode for the current location (if
     * necessary) and verifies that the barcode is valid (i.e. only numeric characters). The final
     * interpreted barcode string is placed int the intent and returned to the client.
     *
     * @param barcode
     *        The barcode that was detected
     */
    @Override
    public void onBarcodeDetected( final Barcode barcode ) {

        String rawValue = barcode.rawValue;

        // apply the scan map if there is one
        if ( ( startIndex != null ) && ( endIndex != null ) ) {
            try {
                int endIndexInt = endIndex;

                if ( endIndex > rawValue.length() ) {
                    endIndexInt = rawValue.length();
                }
                rawValue = rawValue.substring( startIndex, endIndexInt );
            } catch ( IndexOutOfBoundsException e ) {
                // the map does not fit this barcode, so it is read as a failure
                rawValue = null;
            }
        }

        // check that the value is valid
        if (TextUtils.isEmpty(rawValue)) {
            SnackbarHelper.showShort( this, graphicOverlay, R.string.barcode_read_failure );
            return;
        }

        if ( TextUtils.isDigitsOnly( rawValue ) ) {
            // barcode is valid -- return the value in the intent
            Intent data = new Intent();
            data.putExtra( EXTRA_BARCODE, rawValue );
            setResult( RESULT_OK, data );
            // short delay before finishing
            preview.postDelayed( new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300L);
        } else {
            SnackbarHelper.showShort( this, graphicOverlay, R.string.barcode_read_failure );
        }
    }

}
