package com.teltarel.rxpharmacy.barcode;

import android.content.Context;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new item.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    /**
     * Receives the activity from startCamera. It must implement BarcodeUpdateListener, or create
     * throws.
     */
    private Context context;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private boolean showText;

    public BarcodeTrackerFactory( GraphicOverlay<BarcodeGraphic> graphicOverlay, Context context ) {
        this.graphicOverlay = graphicOverlay;
        this.context = context;
        // Always false here, so graphics draw only the bounding box.
        showText = false;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each tracked barcode gets a new graphic, and with it the next color in the rotation.
        final BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay, showText);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }

}
