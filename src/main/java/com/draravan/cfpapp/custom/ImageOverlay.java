package com.draravan.cfpapp.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A bitmap pinned to a point of a PanZoomImageView's image, given in image coordinates, so it
 * follows the image when it is panned or zoomed.
 */
public class ImageOverlay {

    public enum OverlayAnchor { ANCHOR_CENTER, ANCHOR_BOTTOM_CENTER }

    private final Bitmap mBitmap;
    private final int mX;
    private final int mY;
    private final boolean mScalesWithImage;
    private final OverlayAnchor mAnchor;

    /**
     * @param scalesWithImage true to zoom the bitmap with the image, false to keep its pixel size
     * @param anchor which point of the bitmap sits on (x, y)
     */
    public ImageOverlay(Bitmap bitmap, int x, int y, boolean scalesWithImage, OverlayAnchor anchor) {
        mBitmap = bitmap;
        mX = x;
        mY = y;
        mScalesWithImage = scalesWithImage;
        mAnchor = anchor;
    }

    void draw(Canvas canvas, Matrix imageMatrix) {
        float[] point = {mX, mY};
        imageMatrix.mapPoints(point);
        // mapRadius(1) gives the matrix's uniform scale, for example 2 at double zoom.
        float scale = mScalesWithImage ? imageMatrix.mapRadius(1f) : 1f;
        float width = mBitmap.getWidth() * scale;
        float height = mBitmap.getHeight() * scale;
        // The bitmap is centred on x for both anchors.
        float left = point[0] - width / 2;
        // For example, point y 100 and height 40 give top 60 for BOTTOM_CENTER (bottom edge on the
        // point) and 80 for CENTER.
        float top = mAnchor == OverlayAnchor.ANCHOR_BOTTOM_CENTER ? point[1] - height : point[1] - height / 2;
        // The destination rect stretches the bitmap to the scaled size.
        canvas.drawBitmap(mBitmap, null, new RectF(left, top, left + width, top + height), null);
    }
}
