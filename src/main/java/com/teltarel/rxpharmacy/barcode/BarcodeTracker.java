package com.teltarel.rxpharmacy.barcode;

import android.content.Context;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker for a detected barcode.  This is used to receive newly detected items, add a graphical representation
 * to an overlay, update the graphics as the item changes, and remove the graphics when the item
 * goes away.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker( GraphicOverlay<BarcodeGraphic> graphicOverlay,
                    BarcodeGraphic barcodeGraphic,
                    Context context ) {
        this.graphicOverlay = graphicOverlay;
        this.barcodeGraphic = barcodeGraphic;

        // Fails fast when the tracker is created: the factory passes the capture activity, which
        // must implement BarcodeUpdateListener.
        if ( !( context instanceof BarcodeUpdateListener ) ) {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }

        listener = (BarcodeUpdateListener)context;
    }


    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // The barcode is reported once per newly tracked item, right away. The graphic is not
        // added until the first onUpdate.
        barcodeGraphic.setId(id);
        listener.onBarcodeDetected(item);
    }


    /**
     * Update the position/characteristics of the detected item within the item overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // The graphic is added again on every update because onMissing removes it.
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.updateBarcode(item);
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        // The next onUpdate for this item puts the graphic back.
        graphicOverlay.remove(barcodeGraphic);
    }


    /**
     * Called when the item is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onDone() {
        graphicOverlay.remove(barcodeGraphic);
    }


    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
