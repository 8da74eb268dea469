package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;

import java.io.IOException;

/**
 * Camera source for the barcode scanner, handing on to the library's CameraSource, plus the check
 * that the device has a camera at all.
 */
public class CameraChecker {

    private final CameraSource cameraSource;

    /**
     * Private, so instances come only from Builder.build.
     */
    private CameraChecker(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    /**
     * Returns true when the device has a back facing camera, the one the scanner uses.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Needs the CAMERA permission; an IOException here means the holder could not be used as the
     * preview display.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        cameraSource.start(surfaceHolder);
    }

    public void stop() {
        cameraSource.stop();
    }

    /**
     * Also releases the detector passed to the builder.
     */
    public void release() {
        cameraSource.release();
    }

    /**
     * Null until the camera has started, so callers check it before use.
     */
    public Size getPreviewSize() {
        return cameraSource.getPreviewSize();
    }

    public static class Builder {

        private final CameraSource.Builder builder;

        /**
         * The detector receives the frames this source produces.
         */
        public Builder(Context context, Detector<?> detector) {
            builder = new CameraSource.Builder(context, detector);
        }

        /**
         * Takes CameraSource.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
         */
        public Builder setFacing(int facing) {
            builder.setFacing(facing);
            return this;
        }

        /**
         * Only a request; the source picks a supported size, so getPreviewSize may report
         * something else.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            builder.setRequestedPreviewSize(width, height);
            return this;
        }

        public Builder setRequestedFps(float fps) {
            builder.setRequestedFps(fps);
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            builder.setAutoFocusEnabled(enabled);
            return this;
        }

        /**
         * The library's camera source takes no flash mode, so the mode is not applied.
         */
        public Builder setFlashMode(String flashMode) {
            return this;
        }

        public CameraChecker build() {
            return new CameraChecker(builder.build());
        }
    }
}
