/*
 * Displays a drawable through its own image matrix, first scaled to fit the view and centred. A
 * two-finger pinch zooms between that fitted size and eight times it, and moving the pinch's
 * midpoint pans the image. A single finger is treated as a drawing stroke: each point is mapped
 * back through the inverted matrix to bitmap pixels and passed, with the current zoom, to the
 * touch interface.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; two fingers zoom and pan it, and a one-finger stroke goes
 * to the OnTouchInterface in bitmap coordinates with the zoom over the fitted size.
 */
public class ScaledImg extends ImageView {
    public interface OnTouchInterface {
        /** action 0 = down, 1 = move, 2 = up; x = -1 on 2 when a second finger cut the stroke. */
        void onDrawAction(int action, float x, float y, float scale);
    }

    /**
     * Upper zoom limit as a multiple of the fitted scale, so with minScale 0.5 the matrix scale
     * stops at 4.
     */
    private static final float MAX_ZOOM = 8f;
    private final Matrix matrix = new Matrix();
    /**
     * Copy of the matrix when the pinch began; every move rebuilds from it, so scale steps don't
     * compound.
     */
    private final Matrix startMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] point = new float[2];
    private OnTouchInterface touchInterface;
    private float minScale = 1f;
    private float startDistance, startX, startY;
    /**
     * Image and view sizes at the last fit; while they match, a new fit is skipped so the user's
     * zoom survives relayouts.
     */
    private int fittedWidth, fittedHeight, fittedViewWidth, fittedViewHeight;
    /**
     * drawing is true while a one-finger stroke is open; zooming is true while two fingers pinch.
     */
    private boolean drawing, zooming;

    public ScaledImg(Context context) {
        this(context, null);
    }

    public ScaledImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnTouchInterface(OnTouchInterface touchInterface) {
        this.touchInterface = touchInterface;
    }

    /** The view-per-bitmap-pixel scale at which the whole image fits the view. */
    public float getCalculatedMinScale() {
        return minScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(false);
    }

    /** Fits and centres the image; the zoom is kept while the image and view sizes stay the same. */
    private void fit(boolean force) {
        Drawable drawable = getDrawable();
        // setImageDrawable can run from the super constructor, before the fields exist.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0 || !force && w == fittedWidth && h == fittedHeight
                && getWidth() == fittedViewWidth && getHeight() == fittedViewHeight) {
            return;
        }
        fittedWidth = w;
        fittedHeight = h;
        fittedViewWidth = getWidth();
        fittedViewHeight = getHeight();
        // Example: a 2000x1000 image in a 1080x1920 view gives min(0.54, 1.92) = 0.54, so it shows
        // as 1080x540, and the translate below shifts it down by (1920 - 540) / 2 = 690.
        minScale = Math.min((float) getWidth() / w, (float) getHeight() / h);
        matrix.setScale(minScale, minScale);
        matrix.postTranslate((getWidth() - w * minScale) / 2f, (getHeight() - h * minScale) / 2f);
        setImageMatrix(matrix);
    }

    private float zoom() {
        // The matrix only holds a uniform scale plus translation, so mapRadius(1) is that scale;
        // divided by minScale, it reads 1 at the fitted size.
        return matrix.mapRadius(1f) / minScale;
    }

    private void send(int action, float x, float y) {
        if (touchInterface == null) {
            return;
        }
        // -1 marks a stroke cut without a position and is passed through unmapped.
        if (x != -1) {
            point[0] = x;
            point[1] = y;
            matrix.invert(inverse);
            inverse.mapPoints(point);
            x = point[0];
            y = point[1];
        }
        touchInterface.onDrawAction(action, x, y, zoom());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                send(0, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (drawing) {
                    drawing = false;
                    send(2, -1, -1);
                }
                if (event.getPointerCount() == 2) {
                    zooming = true;
                    startMatrix.set(matrix);
                    // Clamped to 1 so that two fingers landing on one point can't make the move
                    // step divide by zero.
                    startDistance = Math.max(distance(event), 1f);
                    startX = (event.getX(0) + event.getX(1)) / 2f;
                    startY = (event.getY(0) + event.getY(1)) / 2f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() >= 2) {
                    float base = startMatrix.mapRadius(1f);
                    // s is bounded so that base * s stays between minScale and MAX_ZOOM *
                    // minScale; for example, at a starting zoom of 2, s runs from 0.5 to 4.
                    float s = Math.max(minScale / base, Math.min(MAX_ZOOM * minScale / base, distance(event) / startDistance));
                    matrix.set(startMatrix);
                    matrix.postScale(s, s, startX, startY);
                    // The pinch centre's shift since the pinch began pans the image.
                    matrix.postTranslate((event.getX(0) + event.getX(1)) / 2f - startX, (event.getY(0) + event.getY(1)) / 2f - startY);
                    setImageMatrix(matrix);
                } else if (drawing) {
                    send(1, event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A count of 2 here means one finger stays down; that finger does not resume
                // drawing, since drawing was cleared when the second finger landed.
                if (event.getPointerCount() == 2) {
                    zooming = false;
                    // Back at the fitted size the image is centred again.
                    if (zoom() <= 1.001f) {
                        fit(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                if (drawing) {
                    drawing = false;
                    boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                    // A cancel ends the stroke with the -1 marker rather than a position.
                    send(2, up ? event.getX() : -1, up ? event.getY() : -1);
                }
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
