/*
 * Image view that draws through its own Matrix. The image is fitted to the view whenever the
 * bitmap or the view size changes. A drag translates the matrix, and a pinch scales it between the
 * fitted scale and five times that. Every change goes through applyMatrix, which centres or clamps
 * the image against the view. Overlays are drawn with the same matrix, taps are mapped back
 * through its inverse into image coordinates, and the matrix values can be saved to and restored
 * from a Bundle.
 */
package com.draravan.cfpapp.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Image view that fits its image, pans it with a drag and zooms it with a pinch, draws
 * ImageOverlays on top and reports single taps in image coordinates to its TapEventHandler.
 */
public class PanZoomImageView extends ImageView {

    /**
     * Receives tap positions in image pixel coordinates, truncated to ints.
     */
    public interface TapEventHandler {
        void handleTap(int x, int y);
    }

    private static final float MAX_ZOOM = 5f;  // times the fitted scale
    private static final String MATRIX_KEY = "PAN_ZOOM_MATRIX";

    /**
     * Image-to-view transform shared by drawing, overlays, gestures, tap mapping and the saved
     * zoom state.
     */
    private final Matrix mMatrix = new Matrix();
    private final ArrayList<ImageOverlay> mOverlays = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private TapEventHandler mTapHandler;

    public PanZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the ImageView draw with the matrix given to setImageMatrix
        // instead of computing its own.
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what lets the detector go on to report the scroll
                // or tap that follows.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the last event minus the current one, so negating
                // them moves the image along with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mTapHandler != null && getDrawable() != null) {
                    float[] point = {e.getX(), e.getY()};
                    // The inverse maps view coordinates back to image coordinates; at scale 2 with
                    // offset 100, a tap at x 300 maps to (300 - 100) / 2 = 100.
                    Matrix inverse = new Matrix();
                    mMatrix.invert(inverse);
                    inverse.mapPoints(point);
                    mTapHandler.handleTap((int) point[0], (int) point[1]);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) return false;
                // mapRadius(1) reads the current scale, because the gestures only ever apply equal
                // x and y scales.
                float scale = mMatrix.mapRadius(1f);
                float fitScale = fitScale();
                // Clamps the target scale: with fitScale 0.5, a current scale of 2.4 and a factor
                // of 1.1, the result 2.64 exceeds 2.5, so the matrix is scaled by 2.5 / 2.4 around
                // the pinch focus.
                float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                mMatrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setTapHandler(TapEventHandler tapHandler) {
        mTapHandler = tapHandler;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Every new bitmap is refitted, so an earlier zoom is not carried over to it.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view also refits on resize, because fitImage skips the fit while the view still has
        // zero size.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ImageOverlay overlay : mOverlays) {
            // Overlays are drawn after super.onDraw, so they sit on top of the image.
            overlay.draw(canvas, mMatrix);
        }
    }

    public void addOverlay(ImageOverlay overlay) {
        mOverlays.add(overlay);
        invalidate();
    }

    public void removeOverlay(ImageOverlay overlay) {
        mOverlays.remove(overlay);
        invalidate();
    }

    public void clearOverlays() {
        mOverlays.clear();
        invalidate();
    }

    /** Drops the image and the overlays so their bitmaps can be freed. */
    public void unloadImages() {
        mOverlays.clear();
        setImageDrawable(null);
    }

    public Bundle getZoomState() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        Bundle bundle = new Bundle();
        bundle.putFloatArray(MATRIX_KEY, values);
        return bundle;
    }

    public void setZoomState(Bundle bundle) {
        float[] values = bundle.getFloatArray(MATRIX_KEY);
        // Only a Bundle made by getZoomState has this key; otherwise the current matrix is kept.
        // applyMatrix then clamps the restored matrix to the current view and image size.
        if (values != null) {
            mMatrix.setValues(values);
            applyMatrix();
        }
    }

    private float fitScale() {
        Drawable d = getDrawable();
        // The smaller ratio fits the whole image; for example, a 2000x1000 image in a 1000x1000
        // view gives 0.5.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private void fitImage() {
        // The fit needs both a drawable and a laid-out size; otherwise the fit scale would come
        // out as zero.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = fitScale();
        mMatrix.setScale(scale, scale);
        applyMatrix();
    }

    /** Keeps the image over the view (centred on an axis where it is smaller) and shows the matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) return;
        // Maps the image bounds into view space, so the shift is computed from where the image
        // actually lies on screen.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(constrain(rect.left, rect.right, getWidth()), constrain(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
        invalidate();
    }

    private static float constrain(float start, float end, int viewSize) {
        // An image narrower than the view is centred; for example, width 600 in 1000 starting at
        // 50 shifts by 200 - 50 = 150. A larger image has any gap at its start or end pulled back
        // to the edge, and is otherwise left in place.
        if (end - start <= viewSize) return (viewSize - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < viewSize) return viewSize - end;
        return 0;
    }
}
