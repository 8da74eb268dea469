package com.teltarel.rxpharmacy.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic instance for rendering barcode position and value information on top of the
 * camera preview.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    // interesting colors to use
    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
    };

    // index of the last color used
    private static int colorIndex = 0;

    // local members
    private int id;
    private Paint boxPaint;
    private Paint textPaint;
    /**
     * Written by updateBarcode and read by draw, which can run on different threads. volatile
     * makes the new reference visible to draw.
     */
    private volatile Barcode barcode;
    private boolean showText;

    BarcodeGraphic(GraphicOverlay overlay, boolean showText) {
        super(overlay);

        this.showText = showText;

        // cycle the start color for better settings
        colorIndex = (colorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[colorIndex];

        // create the box for drawing the barcode
        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        // paint for the barcode value label
        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }


    /**
     * Updates the id of the barcode.
     */
    public void setId(int id) {
        this.id = id;
    }


    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }


    /**
     * Draws the barcode annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw( Canvas canvas ) {
        // A local copy, so a concurrent update cannot swap the barcode between the null check and
        // its use.
        Barcode barcode = this.barcode;
        if ( barcode == null ) return;

        // Draws the bounding box around the barcode.
        RectF rect = new RectF( barcode.getBoundingBox() );
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        if (showText) {
            // The label sits at the bottom-left corner of the box. The factory always passes
            // false, so in this flow no label is drawn.
            canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
        }
    }

}
