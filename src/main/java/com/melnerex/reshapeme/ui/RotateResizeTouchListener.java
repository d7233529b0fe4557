/*
 * On a handle's drag, resizes a target view about its center by the ratio of the handle's
 * distances from that center and turns it by the angle the handle sweeps, then moves the handle
 * onto the target's turned corner. The press stores the target's size, margins and rotation and
 * the handle's geometry, and each move recomputes from those values rather than from the previous
 * move. Every handled move also writes the new crop bounds to SlimActivity's static fields.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melnerex.reshapeme.activity.SlimActivity;

/**
 * Drag handle that scales and rotates the target view around its center.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class RotateResizeTouchListener implements View.OnTouchListener {
    private final View targetView;

    private Point center;
    /**
     * startPoint and center are in the parent's coordinates and fixed for the gesture; lastAngle
     * is the previous relative turn, before startRotation is added.
     */
    Point startPoint;
    double lastAngle;
    float lastRawX = -1, lastRawY = -1;
    private FrameLayout.LayoutParams handleParams, originalParams;

    int startWidth, startHeight, startLeft, startTop, startRotation;
    int handleLeft, handleTop, handleWidth, handleHeight;

    public RotateResizeTouchListener(View targetView) {
        this.targetView = targetView;
    }

    /**
     * Example: sqrt(20000) is 141.421..., returned as 141.42.
     */
    private float distance(Point p1, Point p2) {
        // Truncated to two decimals
        return (int) (Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)) * 100) / 100f;
    }

    /**
     * Turns point about center clockwise on screen, as y grows downward. acos yields 0 to 180
     * degrees, so only points at or below the center are recovered correctly, as the bottom-right
     * corner passed in is. Example: center (200,200), point (300,300), 90 degrees gives (100,300).
     */
    private Point rotatePoint(Point center, Point point, float degrees) {
        double angle = degrees * Math.PI / 180.0;
        float distance = distance(center, point);
        double x = distance * Math.cos(Math.acos((point.x - center.x) / distance) + angle);
        double y = distance * Math.sin(angle + Math.acos((point.x - center.x) / distance));

        return new Point((int) (center.x + x), (int) (center.y + y));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                originalParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();

                // Touch position inside the handle plus the handle's margins gives the point in
                // the parent's coordinates.
                startPoint = pointFromEvent(handleParams, event);

                startWidth = originalParams.width;
                startHeight = originalParams.height;
                startLeft = originalParams.leftMargin;
                startTop = originalParams.topMargin;
                startRotation = (int) targetView.getRotation();

                handleLeft = handleParams.leftMargin;
                handleTop = handleParams.topMargin;
                handleWidth = handleParams.width;
                handleHeight = handleParams.height;

                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Taken once per press; scaling keeps the center in place, so it stays valid for
                // the whole gesture.
                updateCenter();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (lastRawX != -1) {
                    float diffX = event.getRawX() - lastRawX;
                    float diffY = event.getRawY() - lastRawY;
                    // Moves under 5 raw pixels on both axes since the last handled event are
                    // ignored.
                    if (Math.abs(diffX) < 5 && Math.abs(diffY) < 5) {
                        break;
                    }
                }
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                Point newPoint = pointFromEvent(handleParams, event);

                float orgD = distance(center, startPoint);
                float newD = distance(center, newPoint);

                // Scaling
                float scale = newD / orgD;
                // Example: 200 wide at left 100 with the handle twice as far from the center gives
                // 400 wide at left 0, keeping the center at 200.
                int newWidth = (int) (startWidth * scale);
                int newHeight = (int) (startHeight * scale);

                originalParams.width = newWidth;
                originalParams.height = newHeight;
                originalParams.leftMargin = SlimActivity.cropLeft = startLeft - ((newWidth - startWidth) / 2);
                originalParams.topMargin = SlimActivity.cropTop = startTop - ((newHeight - startHeight) / 2);
                SlimActivity.cropWidth = newWidth;
                SlimActivity.cropHeight = newHeight;
                SlimActivity.cropRight = SlimActivity.cropLeft + newWidth - 20;

                // Rotation
                double newAngle = Math.acos(((startPoint.x - center.x) * (newPoint.x - center.x) + (startPoint.y - center.y) * (newPoint.y - center.y)) / (orgD * newD));
                // acos of the normalized dot product gives the unsigned 0 to 180 degree turn;
                // truncated distances can push the ratio past 1, giving NaN, which falls back to 0
                // or 180 by the last angle.
                double rotationAmount = newAngle * 180 / Math.PI;
                if (Double.isNaN(rotationAmount))
                    rotationAmount = lastAngle >= 90 && lastAngle <= 270 ? 180 : 0;
                else {
                    // A negative cross product means a counter-clockwise sweep on screen, stored
                    // as 360 minus the angle: from straight right to straight up, 90 becomes 270.
                    if ((newPoint.y - center.y) * (startPoint.x - center.x) < (startPoint.y - center.y) * (newPoint.x - center.x)) {
                        rotationAmount = 360 - rotationAmount;
                    }
                }
                lastAngle = rotationAmount;
                // Example: startRotation 30 and a turn of 350 give 20.
                rotationAmount = (float) (startRotation + rotationAmount) % 360;

                targetView.setRotation((float) rotationAmount);
                targetView.setLayoutParams(originalParams);

                // Readjust handle
                Point newHandlePoint = new Point(originalParams.leftMargin + newWidth,
                        originalParams.topMargin + newHeight);
                // The handle follows the target's bottom-right corner turned by the same amount
                // and is centered on it.
                newHandlePoint = rotatePoint(center, newHandlePoint, (float) rotationAmount);

                handleParams.leftMargin = newHandlePoint.x - (handleWidth / 2);
                handleParams.topMargin = newHandlePoint.y - (handleHeight / 2);
                view.setLayoutParams(handleParams);
                break;
            }
        }
        // Returning false lets the handle view's own touch handling run as well.
        return false;
    }

    private Point pointFromEvent(FrameLayout.LayoutParams params, MotionEvent event) {
        return new Point(params.leftMargin + (int) event.getX(), params.topMargin + (int) event.getY());
    }

    private void updateCenter() {
        center = new Point(targetView.getLeft() + targetView.getWidth() / 2,
                targetView.getTop() + targetView.getHeight() / 2);
    }
}
