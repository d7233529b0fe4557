/*
 * Layout holding a movable frame image and a small push handle, configured from SingleFingerView
 * XML attributes. The constructor reads the attributes, inflates default_view and wires the two
 * touch listeners. The handle's listener gets the frame view and the frame's listener gets the
 * handle. On the first measure that has layout params, applyLayout sizes and places the frame and
 * centers the handle on its bottom-right corner. In crop mode, applyLayout also writes the frame's
 * rectangle into SlimActivity's static crop fields.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.SlimActivity;
import data.BitmapHolder;

public class SingleFingerView extends LinearLayout{
    private final ImageView pushView;
    private final ImageView mainView;

    private boolean centered = true;
    private Drawable viewBackground;
    private Drawable pushBackground;
    private float height;
    private float width;
    private float pushWidth;
    private float pushHeight;
    private int leftOffset = 0;
    private int topOffset = 0;
    private boolean measured = false;
    private final float density;


    public SingleFingerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public SingleFingerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Pixels per dp: on a density of 2.0 the 200 dp fallback below becomes 400 pixels.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics());
        readAttributes(context, attrs);

        View view = inflate(context, R.layout.default_view, null);
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pushView = view.findViewById(R.id.push_view);
        mainView = view.findViewById(R.id.view);

        pushView.setOnTouchListener(new RotateResizeTouchListener(mainView));
        mainView.setOnTouchListener(new DragTouchListener(pushView));

        initialize();
    }

    private void initialize() {
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet == null) return;

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SingleFingerView);
        int indexCount = a.getIndexCount();

        // The loop visits only attributes set in XML, so an unset frame_width or push_width leaves
        // its field at 0 rather than at the fallback passed to getDimension.
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.SingleFingerView_centered) {
                centered = a.getBoolean(attr, true);
            } else if (attr == R.styleable.SingleFingerView_frame_background) {
                viewBackground = a.getDrawable(attr);
            } else if (attr == R.styleable.SingleFingerView_frame_height) {
                height = a.getDimension(attr, 200 * density);
            } else if (attr == R.styleable.SingleFingerView_frame_width) {
                width = a.getDimension(attr, 200 * density);
            } else if (attr == R.styleable.SingleFingerView_push_background) {
                pushBackground = a.getDrawable(attr);
            } else if (attr == R.styleable.SingleFingerView_push_width) {
                pushWidth = a.getDimension(attr, 50 * density);
            } else if (attr == R.styleable.SingleFingerView_push_height) {
                pushHeight = a.getDimension(attr, 50 * density);
            } else if (attr == R.styleable.SingleFingerView_left_offset) {
                leftOffset = (int) a.getDimension(attr, 0 * density);
            } else if (attr == R.styleable.SingleFingerView_top_offset) {
                topOffset = (int) a.getDimension(attr, 0 * density);
            }
        }

        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureOnce(widthMeasureSpec,heightMeasureSpec);
    }


    private void measureOnce(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured flag limits the initial placement to one run, so later measure passes do
        // not reapply the starting margins over positions changed since.
        if (getLayoutParams() == null || measured) return;
        measured = true;
        // MATCH_PARENT takes the size offered by the parent's spec; any other value, including
        // WRAP_CONTENT's negative constant, is used as it stands.
        int width =  getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.getSize(widthMeasureSpec) : getLayoutParams().width;
        int height =  getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.getSize(heightMeasureSpec) : getLayoutParams().height;
        applyLayout(width,height);
    }

    private void applyLayout(int w, int h) {


        if (viewBackground != null) {
            //noinspection deprecation
            mainView.setBackgroundDrawable(viewBackground);
        }
        if (pushBackground != null) {
            //noinspection deprecation
            pushView.setBackgroundDrawable(pushBackground);
        }

        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mainView.getLayoutParams());

        int left = 0;
        int top = 0;
        // In crop mode the frame takes the attribute size, and the same numbers become
        // SlimActivity's crop width and height.
        if (BitmapHolder.cropMode) {
            SlimActivity.cropWidth = layoutParams.width = (int) width;
            SlimActivity.cropHeight = layoutParams.height = (int) height;
        }
        if (!centered) {
            // Offsets of zero or less are ignored, and the frame keeps position 0.
            if (leftOffset > 0) left = leftOffset;
            if (topOffset > 0) top = topOffset;
        } else if (BitmapHolder.cropMode) {
            // Start at a quarter of the bitmap's width and height
            SlimActivity.cropLeft = BitmapHolder.bitmap.getWidth()/2-BitmapHolder.bitmap.getWidth()/4;
            SlimActivity.cropTop = BitmapHolder.bitmap.getHeight()/2-BitmapHolder.bitmap.getHeight()/4;
            // For a 1000x800 bitmap this gives left 500-250 = 250 and top 400-200 = 200.
            left = BitmapHolder.bitmap.getWidth()/2-BitmapHolder.bitmap.getWidth()/4;
            top = BitmapHolder.bitmap.getHeight()/2-BitmapHolder.bitmap.getHeight()/4;
        }
        if (BitmapHolder.cropMode) {
            SlimActivity.cropLeft = left;
            SlimActivity.cropRight = left + (layoutParams.width);
            // Outside crop mode the frame's left margin is left as it already was; only the top
            // margin is rewritten below.
            layoutParams.leftMargin = left;
        }
        layoutParams.topMargin = top;
        mainView.setLayoutParams(layoutParams);
        int mainLeft = layoutParams.leftMargin;

        layoutParams = ((FrameLayout.LayoutParams) pushView.getLayoutParams());
        layoutParams.width = (int) pushWidth;
        layoutParams.height = (int) pushHeight;
        // The handle is centered on the frame's bottom-right corner: mainLeft 250, width 400 and
        // pushWidth 50 give a left margin of 625.
        layoutParams.leftMargin = (int) (mainLeft + width - pushWidth / 2);
        layoutParams.topMargin = (int) (top + height - pushHeight / 2);
        pushView.setLayoutParams(layoutParams);
    }

    public FrameLayout.LayoutParams getMainLayoutParams() {
        // Returns the frame's live params object, and the cast assumes the frame sits in a
        // FrameLayout.
        return (FrameLayout.LayoutParams) mainView.getLayoutParams();
    }


}
