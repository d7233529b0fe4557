/*
 * Shows a bitmap centred in the view and lets the user reshape it by stretching strips of the
 * image. setBitmap depends on the view already having a size. It scales the input to fit three
 * quarters of the view, records its on-screen rectangle, caches it as "original" with a blank
 * "temp" bitmap, and builds a view-to-bitmap matrix. setStretchType then builds a grid and a touch
 * tool over that rectangle, and touches are routed to them. setStretchFactor maps the grid's
 * pieces into bitmap space and rebuilds finalBitmap from the cached original. onDraw paints the
 * bitmap first, then the outline, tool and grid on top.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnerex.reshapeme.R;

public class CustomTallView extends View {
    /**
     * When false, onDraw skips both the image outline and the grid, although the grid still
     * receives touches.
     */
    private boolean showOutline;

    public Bitmap finalBitmap;
    public editor.BitmapCache cache;

    public RectF imageRect;
    public editor.TouchTool touchTool;

    private int viewWidth;
    private int viewHeight;
    /**
     * Compared against StretchGrid.VERTICAL, 302 and 303; only 303 makes the touch tool draw and
     * receive touches.
     */
    private int stretchType;

    /**
     * Subtracts imageRect's top-left corner; with imageRect at (100, 50), the view point (130, 70)
     * maps to bitmap point (30, 20).
     */
    private Matrix imageMatrix;
    private Paint borderPaint;
    private editor.StretchGrid stretchGrid;

    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;

        invalidate();
    }

    @SuppressLint("StaticFieldLeak")
    class StretchTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        public Bitmap doInBackground(Bitmap... params) {

            Matrix viewToBitmap = new Matrix();

            // Same translation as imageMatrix, used here to express the tool's centre in bitmap
            // coordinates.
            viewToBitmap.setTranslate(-imageRect.left, -imageRect.top);

            RectF toolBounds = touchTool.getBounds();
            float[] toolCenter = {toolBounds.centerX(), toolBounds.centerY()};

            viewToBitmap.mapPoints(toolCenter);

            return cache.get("temp");
        }

        @Override
        public void onPostExecute(Bitmap b) {
            // Replacing the field and calling invalidate happen on the main thread, so the next
            // draw shows the task's result.
            finalBitmap = b;
            invalidate();
            super.onPostExecute(b);
        }
    }

    public CustomTallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // Until setBitmap runs, onDraw shows the launcher icon, and imageRect stays null.
        finalBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        borderPaint = new Paint();
        borderPaint.setColor(this.getResources().getColor(R.color.top_bar));
        borderPaint.setStrokeWidth(5f);
        borderPaint.setStyle(Paint.Style.STROKE);

        // A single shared cache holds the bitmaps under the keys "original" and "temp".
        cache = editor.BitmapCache.getInstance();
    }

    /**
     * Stretch width support: the inner pieces are scaled horizontally, the first and last are kept.
     */
    public Bitmap stretchWidth(Bitmap originalBitmap, RectF[] pieces, float stretchRatio) {
        final int imageHeight = originalBitmap.getHeight();

        // Matrix override. Only for stretching. For the rest: identity. (1x1).
        Matrix matrix = new Matrix();

        // The first pass only measures the result; widths 40, 60 and 40 at ratio 1.25 give 40 + 75
        // + 40 = 155.
        RectF[] scaledPieces = new RectF[pieces.length];
        for (int k = 0; k < pieces.length; k++) {

            // The first and last pieces keep their size; with a single piece, that piece counts as
            // an end piece and is not scaled.
            if (k == 0 || k >= pieces.length - 1) {
                matrix.setScale(1, 1);
            } else {
                matrix.setScale(stretchRatio, 1);
            }

            RectF piece = pieces[k];
            RectF scaledPiece = new RectF();
            matrix.mapRect(scaledPiece, piece);

            scaledPieces[k] = scaledPiece;
        }
        float finalWidth = 0;
        for (int i = 0; i < pieces.length; i++) {
            finalWidth += scaledPieces[i].width();
        }

        // The width is truncated to an int; an empty pieces array gives width 0, which
        // createBitmap rejects with an exception.
        Bitmap finalBitmap = Bitmap.createBitmap((int) finalWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Bitmap tempBitmap = null;
        Canvas canvas = new Canvas(finalBitmap);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int xOffset = 0;

        for (int i = 0; i < pieces.length; i++) {

            if (i == 0 || i >= pieces.length - 1) {
                matrix.setScale(1, 1);
            } else {
                matrix.setScale(stretchRatio, 1);
            }

            RectF p = pieces[i];

            // The piece's source rectangle is truncated to ints and must lie inside
            // originalBitmap; the matrix scales the cut-out with filtering.
            tempBitmap = Bitmap.createBitmap(originalBitmap, (int) p.left, (int) p.top,
                    (int) p.width(), (int) p.height(), matrix, true);

            canvas.drawBitmap(tempBitmap, xOffset, 0, null);
            // Pieces are laid left to right, and each offset grows by the width actually produced
            // for the piece before it.
            xOffset += tempBitmap.getWidth();
        }

        // Every piece has already been drawn onto the canvas, so the last piece bitmap's pixels
        // can be released.
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
        }
        System.gc();

        return finalBitmap;
    }

    /**
     * Stretch height support: the inner pieces are scaled vertically, the first and last are kept.
     */
    public Bitmap stretchHeight(Bitmap originalBitmap, RectF[] pieces, float stretchRatio) {
        final int imageWidth = originalBitmap.getWidth();

        Matrix matrix = new Matrix();
        RectF[] scaledPieces = new RectF[pieces.length];

        matrix.setScale(1, stretchRatio);

        for (int k = 0; k < pieces.length; k++) {

            if (k == 0 || k >= pieces.length - 1) {
                matrix.setScale(1, 1);
            } else {
                matrix.setScale(1, stretchRatio);
            }

            RectF piece = pieces[k];
            RectF scaledPiece = new RectF();
            matrix.mapRect(scaledPiece, piece);

            scaledPieces[k] = scaledPiece;
        }

        // The compound assignment truncates after each addition; heights 40, 62.5 and 40 give 40,
        // then 102, then 142.
        int finalHeight = 0;
        for (int i = 0; i < pieces.length; i++) {
            finalHeight += scaledPieces[i].height();
        }

        Bitmap finalBitmap = Bitmap.createBitmap(imageWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Bitmap tempBitmap = null;
        Canvas canvas = new Canvas(finalBitmap);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int yOffset = 0;

        for (int i = 0; i < pieces.length; i++) {

            if (i == 0 || i >= pieces.length - 1) {
                matrix.setScale(1, 1);
            } else {
                matrix.setScale(1, stretchRatio);
            }

            RectF r = pieces[i];

            tempBitmap = Bitmap.createBitmap(originalBitmap, (int) r.left, (int) r.top,
                    (int) r.width(), (int) r.height(), matrix, true);

            canvas.drawBitmap(tempBitmap, 0, yOffset, null);
            // Pieces are stacked top to bottom, and each offset grows by the height actually
            // produced for the piece before it.
            yOffset += tempBitmap.getHeight();

        }

        // recycle the temp bitmap
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
        }
        System.gc();

        return finalBitmap;
    }

    /**
     * Drops any stretch result and shows the bitmap cached by setBitmap again.
     */
    public void restoreOriginal() {
        //restoring the original
        finalBitmap = cache.get("original");

        invalidate();
    }

    public Bitmap getFinalBitmap() {
        return finalBitmap;
    }

    /**
     * Returns the cached original, not the stretched finalBitmap.
     */
    public Bitmap getResultBitmap() {
        return cache.get("original");
    }

    public int getStretchType() {
        return stretchType;
    }

    public RectF getImageRect() {
        return imageRect;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (finalBitmap != null) {
            // Centred with integer division; a 1080-wide view and an 810-wide bitmap give a left
            // edge of 540 - 405 = 135.
            canvas.drawBitmap(finalBitmap, (viewWidth / 2) - (finalBitmap.getWidth() / 2), (viewHeight / 2) - (finalBitmap.getHeight() / 2), null);
        }

        if (imageRect != null && showOutline) {
            canvas.drawRect(imageRect, borderPaint);
        }

        if (stretchType == 303 && touchTool != null) {
            touchTool.draw(canvas);
        }

        if (stretchGrid != null && showOutline) {
            stretchGrid.draw(canvas);
        }

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stores the measured size so onDraw and setBitmap can centre against it before
        // onSizeChanged runs.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view always returns true, so it keeps receiving the rest of each gesture and redraws
        // after every event.
        if (stretchType == 303 && touchTool != null) {
            touchTool.handleTouch(event);
        }

        if (stretchGrid != null) {
            stretchGrid.handleTouch(event);
        }

        invalidate();

        return true;
    }

    public void setBitmap(Bitmap bmp) {
        // Fits the image into a box three quarters of the view's size; a 1000x800 view gives a
        // 750x600 box.
        finalBitmap = imaging.BitmapScaler.scaleBitmap(bmp, (int) (viewWidth * .75f), (int) (viewHeight * .75f), imaging.BitmapScaler.ScaleMode.FIT);

        // A blank bitmap of the same size, cached as "temp" and later handed out by StretchTask.
        Bitmap tempBitmap = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int x = (this.getWidth()) / 2 - (finalBitmap.getWidth()) / 2;
        int y = (this.getHeight()) / 2 - (finalBitmap.getHeight()) / 2;

        imageRect = new RectF(x, y, finalBitmap.getWidth() + x,
                finalBitmap.getHeight() + y);

        cache.put("original", finalBitmap);
        cache.put("temp", tempBitmap);

        imageMatrix = new Matrix();
        imageMatrix.setTranslate(-imageRect.left, -imageRect.top);
    }

    public void setBulgeFactor(float bulgeFactor) {
        Bitmap original = cache.get("original");
        // The task runs asynchronously, so finalBitmap changes only after it completes.
        new StretchTask().execute(original);
    }

    public void setStretchFactor(float stretchFactor) {
        // Factors outside 0.75 to 1.25 change nothing, although a redraw is still requested.
        if (stretchFactor <= 1.25f && stretchFactor >= 0.75f) {
            Bitmap original = cache.get("original");

            // Requires setBitmap and setStretchType to have run first, since stretchGrid and
            // imageMatrix are dereferenced here.
            if (stretchType == editor.StretchGrid.VERTICAL || stretchType == 302) {
                RectF[] viewPieces = stretchGrid.getPieces();
                RectF[] bitmapPieces = new RectF[viewPieces.length];

                for (int j = 0; j < viewPieces.length; j++) {
                    RectF viewPiece = viewPieces[j];
                    RectF bitmapPiece = new RectF();
                    // Grid pieces are in view coordinates and are shifted into bitmap coordinates
                    // before cropping.
                    imageMatrix.mapRect(bitmapPiece, viewPiece);

                    bitmapPieces[j] = bitmapPiece;
                }

                // Each call stretches from the cached original, so 1.2 followed by 1.1 yields a
                // 1.1 stretch, not 1.32.
                finalBitmap = stretchType == editor.StretchGrid.VERTICAL
                        ? stretchHeight(original, bitmapPieces, stretchFactor)
                        : stretchWidth(original, bitmapPieces, stretchFactor);
            }
        }

        invalidate();
    }

    public void setStretchType(int stretchType) {
        this.stretchType = stretchType;

        // The grid and the tool are rebuilt on every call from the current imageRect; the tool
        // starts as a 200-pixel square centred in the view.
        stretchGrid = new editor.StretchGrid(getContext(), imageRect, this.stretchType);
        touchTool = new editor.TouchTool(getContext(), new Rect((this.getWidth() / 2) - 100, (this.getHeight() / 2) - 100,
                (this.getWidth() / 2) + 100, (this.getHeight() / 2) + 100), imageRect);

        invalidate();
    }
}
