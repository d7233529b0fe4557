/*
 * Extends the view pager so that a confirmed single tap reports the index of the page currently
 * shown to a registered listener. The constructor installs a touch listener that passes every
 * event to a gesture detector and leaves the event unconsumed, so swiping still works. The
 * detector's tap callback reads the shared listener field, which may be null or may be set after
 * construction.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ClickableViewPager extends androidx.viewpager.widget.ViewPager {
    private ItemClickListener itemClickListener;

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupTouchListener();
    }

    private class TapDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (itemClickListener != null) {
                // The index comes from the pager at the moment the tap is confirmed, not from
                // where the finger landed.
                itemClickListener.onItemClick(getCurrentItem());
            }
            return true;
        }
    }

    private static boolean forwardTouch(GestureDetector gestureDetector, View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false lets the pager's own touch handling still receive the event, so taps are
        // detected without blocking paging.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        final GestureDetector detector = new GestureDetector(getContext(), new TapDetectorListener());

        setOnTouchListener((view, event) -> forwardTouch(detector, view, event));
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }
}
