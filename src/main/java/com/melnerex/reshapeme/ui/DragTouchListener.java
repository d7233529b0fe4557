/*
 * Lets the user drag a view and moves a second view by the same offset. On ACTION_DOWN it records
 * both views' FrameLayout margins and the raw touch point. Each ACTION_MOVE adds the distance from
 * that point to the recorded margins and writes the results back, also updating SlimActivity's
 * static crop fields.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melnerex.reshapeme.activity.SlimActivity;

/**
 * Drags the touched view together with a partner view. Records the start margins of both views
 * on ACTION_DOWN and moves both by the same delta on ACTION_MOVE, publishing the dragged view's
 * position to SlimActivity.
 */
public class DragTouchListener implements View.OnTouchListener {
    Point downPoint;
    FrameLayout.LayoutParams viewParams;
    FrameLayout.LayoutParams partnerParams;
    private final View partnerView;
    int startLeft;
    int startTop;
    int partnerStartLeft;
    int partnerStartTop;

    public DragTouchListener(View partnerView) {
        this.partnerView = partnerView;
    }

    private Point touchPoint(MotionEvent event) {
        return new Point((int) event.getRawX(), (int) event.getRawY());
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The masked action has no pointer-index bits, so multi-touch actions still match the
        // plain action constants.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The params are cached once and reused for later gestures. The cast throws
                // ClassCastException unless the view sits in a FrameLayout.
                if (this.viewParams == null) {
                    this.viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                }
                if (this.partnerParams == null) {
                    this.partnerParams = (FrameLayout.LayoutParams) this.partnerView.getLayoutParams();
                }
                // Raw screen coordinates do not change as the view itself moves, so the offset is
                // measured from the finger alone.
                this.downPoint = touchPoint(motionEvent);
                SlimActivity.leftThumbX = this.viewParams.leftMargin;
                SlimActivity.cropLeft = this.viewParams.leftMargin;
                this.startLeft = this.viewParams.leftMargin;
                this.startTop = this.viewParams.topMargin;
                SlimActivity.cropTop = this.viewParams.topMargin;
                this.partnerStartLeft = this.partnerParams.leftMargin;
                this.partnerStartTop = this.partnerParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                Point p = touchPoint(motionEvent);
                // The offset is taken from the down point, not from the previous move, so
                // truncation does not build up. Down at x=100, then a move to x=130 with startLeft
                // 40, gives leftMargin 70.
                float dx = p.x - this.downPoint.x;
                float dy = p.y - this.downPoint.y;
                this.viewParams.leftMargin = (int) (this.startLeft + dx);
                SlimActivity.cropLeft = this.viewParams.leftMargin;
                // With leftMargin 70 and width 200, cropRight becomes 250.
                SlimActivity.cropRight = (this.viewParams.leftMargin + this.viewParams.width) - 20;
                this.viewParams.topMargin = (int) (this.startTop + dy);
                SlimActivity.cropTop = this.viewParams.topMargin;
                view.setLayoutParams(this.viewParams);
                this.partnerParams.leftMargin = (int) (this.partnerStartLeft + dx);
                this.partnerParams.topMargin = (int) (this.partnerStartTop + dy);
                this.partnerView.setLayoutParams(this.partnerParams);
                break;
        }
        // Returning false leaves the event unconsumed. Later events in the gesture reach this
        // listener only if the view's own touch handling accepts ACTION_DOWN.
        return false;
    }
}
