/*
 * Keeps two cut positions across an image rectangle and splits the rectangle into three pieces at
 * them. The constructor places the cuts at the thirds, draw shades the middle piece and strokes
 * both lines, and handleTouch lets one line be dragged while it stays minGap from its neighbours.
 * The rectangle is held by reference, so changes the caller makes to it move the outer edges.
 */
package editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Two draggable lines across the image that split it into three pieces: horizontal lines for
 * type 301 (a vertical stretch), vertical lines for type 302. Positions are whole view pixels so
 * the pieces cut cleanly from the bitmap.
 */
public class StretchGrid {
    /**
     * Any other type value gives vertical lines.
     */
    public static final int VERTICAL = 301;

    private final RectF imageRect;
    private final boolean horizontalLines;
    private final float[] lines = new float[2];
    private final float touchSlop;
    private final float minGap;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private int dragged = -1;

    public StretchGrid(Context context, RectF imageRect, int type) {
        this.imageRect = imageRect;
        this.horizontalLines = type == VERTICAL;
        float density = context.getResources().getDisplayMetrics().density;
        // Distances are in dp scaled to pixels: a press within 24 dp grabs a line, and lines stay
        // 4 dp apart.
        touchSlop = 24 * density;
        minGap = 4 * density;
        float start = horizontalLines ? imageRect.top : imageRect.left;
        float length = horizontalLines ? imageRect.height() : imageRect.width();
        // Example: a top of 100 and a height of 900 put the lines at 400 and 700.
        lines[0] = Math.round(start + length / 3);
        lines[1] = Math.round(start + length * 2 / 3);
        linePaint.setColor(0xFFFFEB3B);
        linePaint.setStrokeWidth(3 * density);
        bandPaint.setColor(0x33FFEB3B);
    }

    /** The three pieces in view coordinates, from the image's top (or left) edge. */
    public RectF[] getPieces() {
        RectF r = imageRect;
        if (horizontalLines) {
            return new RectF[]{new RectF(r.left, r.top, r.right, lines[0]),
                    new RectF(r.left, lines[0], r.right, lines[1]),
                    new RectF(r.left, lines[1], r.right, r.bottom)};
        }
        return new RectF[]{new RectF(r.left, r.top, lines[0], r.bottom),
                new RectF(lines[0], r.top, lines[1], r.bottom),
                new RectF(lines[1], r.top, r.right, r.bottom)};
    }

    public void draw(Canvas canvas) {
        RectF band = getPieces()[1];
        canvas.drawRect(band, bandPaint);
        for (float line : lines) {
            if (horizontalLines) {
                canvas.drawLine(imageRect.left, line, imageRect.right, line, linePaint);
            } else {
                canvas.drawLine(line, imageRect.top, line, imageRect.bottom, linePaint);
            }
        }
    }

    /** A press near a line picks it up; moves then carry it, kept between its neighbours. */
    public void handleTouch(MotionEvent event) {
        float pos = horizontalLines ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                // The nearest line within the slop wins; because the test uses <=, an exact tie
                // goes to the second line.
                float best = touchSlop;
                for (int i = 0; i < lines.length; i++) {
                    if (Math.abs(pos - lines[i]) <= best) {
                        best = Math.abs(pos - lines[i]);
                        dragged = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    float low = dragged == 0 ? (horizontalLines ? imageRect.top : imageRect.left) : lines[0];
                    float high = dragged == 1 ? (horizontalLines ? imageRect.bottom : imageRect.right) : lines[1];
                    lines[dragged] = Math.round(Math.max(low + minGap, Math.min(high - minGap, pos)));
                }
                break;
            default:
                // Up, cancel and any other action drop the line.
                dragged = -1;
        }
    }
}
