/*
 * Draws one bitmap through a Matrix and edits that matrix by touch. onSizeChanged sets the first
 * placement once per image. corners() and center() map image points to the screen for the frame,
 * the icons and the corner hit tests, while onImage maps a touch back through the inverse.
 * ACTION_DOWN picks one mode (delete, TURN, MOVE or pass through), and each ACTION_MOVE applies
 * that mode until up or cancel resets it. Deletion and selection are only reported to the
 * OperationListener; this view does not remove itself.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.melnerex.reshapeme.R;

/**
 * One sticker laid over the whole frame. Its matrix places the image: a drag on the image moves
 * it, the bottom-right corner scales and turns it about its centre and the top-left corner
 * deletes it. Touches off the image fall through to the views below.
 */
public class StickerView extends View {
    /**
     * onRemoved fires when the delete corner is tapped in edit mode. onSelected fires when the
     * image is touched while not in edit mode.
     */
    public interface OperationListener {
        void onRemoved();

        void onSelected(StickerView stickerView);
    }

    /**
     * Chosen on ACTION_DOWN and read on each ACTION_MOVE.
     */
    private static final int NONE = 0, MOVE = 1, TURN = 2;

    private final Matrix matrix = new Matrix();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable deleteIcon;
    private final Drawable turnIcon;
    /**
     * 12 dp in pixels: icons are drawn with this radius, and a tap counts within twice it.
     */
    private final float handleRadius;
    private Bitmap image;
    private float opacity = 1f;
    private boolean inEdit;
    /**
     * Cleared by setImage so the next size change centres the new image; once set, later layout
     * passes keep the user's placement.
     */
    private boolean placed;
    private OperationListener listener;
    private int mode = NONE;
    /**
     * State from the previous event: the position for MOVE, and the distance and angle from the
     * centre for TURN.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    public StickerView(Context context) {
        super(context);
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        deleteIcon = context.getDrawable(R.drawable.sticker_delete);
        turnIcon = context.getDrawable(R.drawable.sticker_resize);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        placed = false;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    /** Opacity of the image, 0 (clear) to 1 (solid). */
    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed && image != null && w > 0 && h > 0) {
            // Starts centred, its shorter side at least four handle radii so that its middle is
            // clear of the corner handles, and at most half the frame's smaller side.
            float scale = Math.min(Math.max(1f, 4 * handleRadius / Math.min(image.getWidth(), image.getHeight())),
                    Math.min(w, h) / 2f / Math.max(image.getWidth(), image.getHeight()));
            // Example at density 1 with a 64x64 image in a 300x400 frame: max(1, 48/64) is 1 and
            // 150/64 is about 2.34, so the scale is 1 and the image moves to (118, 168).
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - image.getWidth() * scale) / 2, (h - image.getHeight() * scale) / 2);
            placed = true;
        }
    }

    /** The image's corners on screen: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners() {
        // Flat x,y pairs, so onDraw and onTouchEvent index corner i as 2*i and 2*i+1.
        float[] pts = {0, 0, image.getWidth(), 0, image.getWidth(), image.getHeight(), 0, image.getHeight()};
        matrix.mapPoints(pts);
        return pts;
    }

    private float[] center() {
        float[] c = {image.getWidth() / 2f, image.getHeight() / 2f};
        matrix.mapPoints(c);
        return c;
    }

    /**
     * Mapping the touch into image pixels hit-tests the image's own rectangle, even when it is
     * rotated or scaled.
     */
    private boolean onImage(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= image.getWidth() && p[1] <= image.getHeight();
    }

    private boolean near(float x, float y, float px, float py) {
        // The touch target is twice the radius the icons are drawn with.
        return Math.hypot(x - px, y - py) <= handleRadius * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        // Opacity maps to paint alpha, e.g. 0.4 becomes 102.
        imagePaint.setAlpha(Math.round(opacity * 255));
        canvas.drawBitmap(image, matrix, imagePaint);
        if (inEdit) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                // Side i joins corner i to corner i+1; the modulo 8 closes the last side back to
                // the top-left.
                canvas.drawLine(c[2 * i], c[2 * i + 1], c[(2 * i + 2) % 8], c[(2 * i + 3) % 8], framePaint);
            }
            // Delete sits on corner 0 (top-left) and turn on corner 2 (bottom-right), matching the
            // hit tests in onTouchEvent.
            drawIcon(canvas, deleteIcon, c[0], c[1]);
            drawIcon(canvas, turnIcon, c[4], c[5]);
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon, float x, float y) {
        int r = (int) handleRadius;
        icon.setBounds((int) x - r, (int) y - r, (int) x + r, (int) y + r);
        icon.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // The corner handles are tested before the image so they win where they overlap
                // it; they only exist in edit mode.
                if (inEdit && near(x, y, c[0], c[1])) {
                    if (listener != null) listener.onRemoved();
                    return true;
                }
                if (inEdit && near(x, y, c[4], c[5])) {
                    float[] m = center();
                    // Records the starting distance and angle from the centre, against which each
                    // move is measured.
                    lastDistance = (float) Math.hypot(x - m[0], y - m[1]);
                    lastAngle = (float) Math.toDegrees(Math.atan2(y - m[1], x - m[0]));
                    mode = TURN;
                    return true;
                }
                // A touch off the image returns false so the gesture goes to the views below.
                if (!onImage(x, y)) return false;
                // Selection is reported only for a sticker not yet in edit; the move starts either
                // way.
                if (!inEdit && listener != null) listener.onSelected(this);
                mode = MOVE;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // Post-translation moves the image in screen pixels by the finger's change.
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                } else if (mode == TURN) {
                    float[] m = center();
                    float distance = (float) Math.hypot(x - m[0], y - m[1]);
                    float angle = (float) Math.toDegrees(Math.atan2(y - m[1], x - m[0]));
                    // Scales by the ratio of distances, e.g. 50 to 75 px gives 1.5. It is skipped
                    // when either distance is zero, which would divide by zero or collapse the
                    // image.
                    if (lastDistance > 0 && distance > 0) {
                        matrix.postScale(distance / lastDistance, distance / lastDistance, m[0], m[1]);
                    }
                    // Scale and rotation both pivot on the mapped centre, so the centre stays put
                    // while the corner follows the finger.
                    matrix.postRotate(angle - lastAngle, m[0], m[1]);
                    lastDistance = distance;
                    lastAngle = angle;
                }
                invalidate();
                return mode != NONE;
            default:
                // Up, cancel and other actions end the gesture; the next down picks a new mode.
                mode = NONE;
                return true;
        }
    }
}
