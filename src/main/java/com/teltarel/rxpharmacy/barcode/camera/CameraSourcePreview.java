/*
 * Hosts a SurfaceView as its only child and starts a CameraChecker on that view's surface only
 * after two things have both happened: a caller has asked to start, and the surface callback has
 * reported the surface as created. Whichever comes second runs startIfReady, which starts the
 * camera, gives the overlay the preview size and clears the request. Because the request is
 * cleared, a later recreation of the surface does not start the camera again by itself. stop and
 * release act on the source last passed to start, and release also drops it.
 */
package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView; the camera starts once both the source and the
 * surface are there.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared only after the camera has started, so one request leads to at most
     * one successful start.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraChecker cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // The surface can arrive after start was called, so this completes the start
                    // that start() could not finish at that moment.
                    startIfReady();
                } catch (IOException e) {
                    android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraChecker cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                // in portrait the frames the detector sees are turned, so width and height swap
                boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                // For a 640x480 preview in portrait, the overlay is told 480 wide and 640 high,
                // which matches the turned frames.
                overlay.setCameraInfo(portrait ? size.getHeight() : size.getWidth(),
                        portrait ? size.getWidth() : size.getHeight());
            }
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills the whole view, and right - left and bottom - top give that size in
        // the view's own coordinates.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
