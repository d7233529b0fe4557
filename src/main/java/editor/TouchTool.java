/*
 * Holds a rectangle, copied from the start Rect, that a one-finger drag begun inside it moves by
 * each step's pointer delta. Each step is clamped so the rectangle stays inside the image
 * rectangle, and getBounds returns the live rectangle.
 */
package editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/** A rectangle that a drag moves about inside the image. */
public class TouchTool {
    private final RectF bounds;
    private final RectF imageRect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragging;
    private float lastX;
    private float lastY;

    public TouchTool(Context context, Rect start, RectF imageRect) {
        this.bounds = new RectF(start);
        this.imageRect = imageRect;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF00E5FF);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the rectangle leaves it where it is.
                dragging = bounds.contains(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // Kept inside the image on both axes.
                    dx = Math.max(imageRect.left - bounds.left, Math.min(imageRect.right - bounds.right, dx));
                    dy = Math.max(imageRect.top - bounds.top, Math.min(imageRect.bottom - bounds.bottom, dy));
                    // Example: with bounds.right at 900, the image's right edge at 1000 and a step
                    // of 150, dx was clamped to 100, so the edges meet.
                    bounds.offset(dx, dy);
                }
                break;
            default:
                // Any other action ends the drag.
                dragging = false;
        }
        // Stored on every event, the press included, so the first move measures from the press
        // point.
        lastX = event.getX();
        lastY = event.getY();
    }
}
