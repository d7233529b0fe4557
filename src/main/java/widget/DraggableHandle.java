/*
 * Draws one bitmap scaled about a centre point and lets a drag that begins inside the bitmap's
 * scaled rectangle move that centre. setBitmap and setScaleAndPosition set what is drawn and
 * where, and getPosX and getPosY report the centre after any drag. onTouchEvent claims a gesture
 * only when its ACTION_DOWN lands inside bounds(); otherwise it returns false and the touch passes
 * to the views below.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A handle image laid over the whole picture. Only a drag that starts on the image moves it; any
 * other touch is left to the views below, so several handles can share one frame.
 */
public class DraggableHandle extends View {
    /**
     * Filtering smooths the bitmap when it is drawn at a scale other than 1.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by bounds() on every draw and touch instead of allocating, so a caller must not keep
     * the returned rectangle.
     */
    private final RectF bounds = new RectF();
    private Bitmap bitmap;
    private float scale = 1f;
    private float centerX;
    private float centerY;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public DraggableHandle(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** Draws the bitmap at the given scale, centred on (x, y). */
    public void setScaleAndPosition(float scale, float x, float y) {
        this.scale = scale;
        this.centerX = x;
        this.centerY = y;
        invalidate();
    }

    public float getPosX() {
        return centerX;
    }

    public float getPosY() {
        return centerY;
    }

    /**
     * With no bitmap the rectangle shrinks to the centre point. Example: a 100x60 bitmap at scale
     * 0.5 centred on (50, 50) gives 25,35 to 75,65.
     */
    private RectF bounds() {
        float halfW = bitmap == null ? 0 : bitmap.getWidth() * scale / 2;
        float halfH = bitmap == null ? 0 : bitmap.getHeight() * scale / 2;
        bounds.set(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rectangle stretches the whole bitmap into the same rectangle the touch
            // code hit-tests.
            canvas.drawBitmap(bitmap, null, bounds(), paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test decides who owns the gesture: a miss returns false, and the later
                // events of that gesture go to other views.
                dragging = bounds().contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moves by the change since the last event, so the point grabbed stays under
                    // the finger.
                    centerX += event.getX() - lastX;
                    centerY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return dragging;
            default:
                // Up, cancel and any other action end the drag, and report true only if this view
                // owned the gesture.
                boolean handled = dragging;
                dragging = false;
                return handled;
        }
    }
}
