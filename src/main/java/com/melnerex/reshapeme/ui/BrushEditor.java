/*
 * Lets the user paint a filtered image over a photo and merges the result as a new step. Three
 * stacked drawables form the view: the base photo, a stroke layer painted through a shader of the
 * filtered image, and an overlay that briefly flashes the strokes in red. Each finished stroke
 * stores a greyscale copy of the stroke layer's coverage as tool_N.jpg, and undo and redo load
 * these through ToolHistory and rebuild the layer in onLoaded. setupViews takes over the
 * activity's buttons, while restoreUi hands them back, deletes the snapshots and recycles the
 * layer bitmaps, so it must be the last call.
 */
package com.melnerex.reshapeme.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.FaceActivity;

import java.io.FileOutputStream;

import imaging.ToolHistory;

public class BrushEditor implements ScaledImg.OnTouchInterface, View.OnClickListener, ToolHistory.HistoryListener{
    /**
     * Transparent layer the size of baseBitmap: drawing reveals the filtered image in it, and
     * erasing clears it back to transparent.
     */
    public Bitmap strokeBitmap;
    public Bitmap baseBitmap;
    /**
     * Stroke-layer alpha at 100% on the seek bar; currentAlpha is this value scaled by the seek
     * bar.
     */
    public int initialAlpha;
    public int currentAlpha;
    private Canvas strokeCanvas;
    private Canvas overlayCanvas;
    public Paint layerPaint;
    private Paint drawPaint;
    private Paint erasePaint;
    private Paint compositePaint;
    private Paint maskPaint;
    private Paint activePaint;
    /**
     * Keeps its default alpha until saveAndClose sets it to currentAlpha; onLoaded also draws with
     * it.
     */
    private final Paint blendPaint = new Paint();
    private final Bitmap backgroundBitmap;
    public ScaledImg imageView;
    /**
     * Index of the snapshot the stroke layer shows: 0 is the empty layer, and -1 marks a closed
     * editor so that snapshot writes still running delete their file.
     */
    public int historyPosition;
    public FaceActivity activity;
    /**
     * Target index of the latest undo or redo, moved before the asynchronous load completes.
     */
    private int historyCurrent;
    /**
     * Highest snapshot index written; a new stroke after an undo drops everything above it.
     */
    private int historyLast;
    /**
     * Set by any move in the current touch, so a touch without movement records no snapshot.
     */
    private boolean hasStrokes;
    private boolean isDrawing;
    private SeekBar seekBar;
    private int maxDimension;
    private float lastX;
    private float lastY;
    /**
     * Bottom to top: base photo, stroke layer, red overlay.
     */
    public BitmapDrawable[] layers = new BitmapDrawable[3];

    private final LinearLayout drawButton;
    private final LinearLayout eraseButton;
    private final LinearLayout actionsLayout;
    private ConstraintLayout bottomToolsLayout;
    private FrameLayout cancelButton;
    private FrameLayout saveButton;
    private ObjectAnimator alphaAnimator;

    BrushEditor(Bitmap baseBitmap, Bitmap backgroundBitmap, FaceActivity activity, ScaledImg imageView, int initialAlpha,
                    LinearLayout drawButton, LinearLayout eraseButton, LinearLayout actionsLayout){
        this.baseBitmap = baseBitmap;
        this.backgroundBitmap = backgroundBitmap;
        this.activity = activity;
        this.imageView = imageView;
        this.initialAlpha = initialAlpha;
        this.currentAlpha = initialAlpha;
        this.drawButton = drawButton;
        this.eraseButton = eraseButton;
        this.actionsLayout = actionsLayout;
        this.setupViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void restoreUi(){
        // -1 tells snapshot writes still in progress to delete the file they just wrote.
        this.historyPosition = -1;
        for (int i = 0; i <= this.historyLast; i++) {
            this.activity.deleteFile("tool_" + i + ".jpg");
        }
        // Both layer bitmaps are recycled here, so no drawing or history call may run on this
        // editor afterwards.
        this.strokeBitmap.recycle();
        this.layers[2].getBitmap().recycle();
        this.drawButton.setOnClickListener(null);
        this.eraseButton.setOnClickListener(null);

        this.imageView.setOnTouchInterface(null);

        // Returns the shared controls to the activity after setupViews took them over.
        this.activity.undoButton.setOnClickListener(this.activity);
        this.activity.redoButton.setOnClickListener(this.activity);

        this.cancelButton.setOnClickListener(null);
        this.saveButton.setOnClickListener(null);
        this.seekBar.setOnSeekBarChangeListener(null);

        this.activity.backTopView.setOnClickListener(this.activity);
        this.activity.saveButton.setOnClickListener(this.activity);
        this.activity.beforeActionLayout.setOnTouchListener(this.activity);

        // Shows the base alone; after saveAndClose it already holds the merged strokes.
        this.imageView.setImageBitmap(this.baseBitmap);
        this.seekBar.setVisibility(View.GONE);
        this.seekBar.setProgress(100);
        this.activity.topBar.setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.GONE);
        this.actionsLayout.setVisibility(View.GONE);
        this.activity.findViewById(R.id.horiList).setVisibility(View.VISIBLE);
    }

    /**
     * While the before area is held, the stroke layer is hidden so the original shows; release or
     * cancel restores the seek bar's alpha. Returning true keeps the rest of the gesture coming
     * here.
     */
    private boolean onTouchPreview(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.layers[1].setAlpha(0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.layers[1].setAlpha(this.currentAlpha);
        }
        return true;
    }

    /**
     * Second half of the flash: fades the overlay from its current alpha to 0 in 200 ms.
     */
    private void fadeOverlayOut(){
        ObjectAnimator.ofInt(this.layers[2], "alpha", 0).setDuration(200).start();
    }

    /**
     * Writes the merged photo as a lossless PNG under the main step's file name.
     */
    private void saveBaseBitmap(String fileName){
        try {
            FileOutputStream stream = this.activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            this.baseBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs off the UI thread. It writes the snapshot of the stroke layer as tool_N.jpg, then
     * recycles the bitmap on the thread of the given handler.
     */
    private void saveToolSnapshot(Bitmap bitmap, String fileName, Handler handler){
        try {
            FileOutputStream stream = this.activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            // historyPosition is -1 once restoreUi has run, so a write that ends after the editor
            // closed removes its file.
            if (this.historyPosition == -1) {
                this.activity.deleteFile(fileName);
            }
        } catch (Exception e) {
        }
        // Posted after the try block, so the snapshot is handed off for recycling whether or not
        // the write succeeded.
        handler.post(new RecycleBitmapTask(this, bitmap));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(){
        this.seekBar = this.activity.findViewById(R.id.seekBarAction1);
        this.bottomToolsLayout = this.activity.findViewById(R.id.navBottomTools);
        this.cancelButton = this.activity.findViewById(R.id.cancelAction);
        this.saveButton = this.activity.findViewById(R.id.saveAction);
        this.drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Strokes are painted with the filtered image as shader; when it has the base's size, as
        // with BrightEyesTool, each stroke pixel shows the filtered pixel at the same spot.
        this.drawPaint.setShader(new BitmapShader(this.backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        this.drawPaint.setStyle(Paint.Style.STROKE);
        this.drawPaint.setStrokeJoin(Paint.Join.ROUND);
        this.drawPaint.setStrokeCap(Paint.Cap.ROUND);
        this.erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes erase strokes set stroke-layer pixels back to transparent.
        this.erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.erasePaint.setStyle(Paint.Style.STROKE);
        this.erasePaint.setStrokeJoin(Paint.Join.ROUND);
        this.erasePaint.setStrokeCap(Paint.Cap.ROUND);
        this.compositePaint = new Paint();
        // Sets red to 255, green and blue to 0 and keeps alpha, so the overlay shows the strokes
        // in solid red with their own coverage.
        this.compositePaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f})));
        this.maskPaint = new Paint();
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Reverses layerPaint: colour becomes white and alpha takes the red channel, so with
        // DST_IN the stroke layer keeps only what the loaded snapshot marks as painted.
        this.maskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 0.0f, 255.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f})));
        this.layerPaint = new Paint();
        // Copies alpha into red, green and blue and makes the pixel opaque, so a JPEG, which
        // stores no alpha, still keeps the stroke coverage as grey levels.
        this.layerPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 255.0f})));
        this.activePaint = this.drawPaint;
        // Both layers match the base size so they line up inside the LayerDrawable.
        this.strokeBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap overlayBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Brush width is derived from the longer side; see onDrawAction.
        this.maxDimension = Math.max(this.baseBitmap.getWidth(), this.baseBitmap.getHeight());
        this.strokeCanvas = new Canvas(this.strokeBitmap);
        this.overlayCanvas = new Canvas(overlayBitmap);
        this.layers[0] = new BitmapDrawable(this.activity.getResources(), this.baseBitmap);
        this.layers[1] = new BitmapDrawable(this.activity.getResources(), this.strokeBitmap);
        this.layers[2] = new BitmapDrawable(this.activity.getResources(), overlayBitmap);
        this.imageView.setImageDrawable(new LayerDrawable(this.layers));

        this.imageView.setOnTouchInterface(this);

        this.activity.undoButton.setOnClickListener(this);
        this.activity.redoButton.setOnClickListener(this);
        this.eraseButton.setOnClickListener(this);
        this.drawButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: initialAlpha 220 and progress 40 give round(220 * 40 / 100) = 88.
                    currentAlpha = Math.round(initialAlpha * progress / 100.0f);
                    layers[1].setAlpha(currentAlpha);
                }
            }
        });

        this.activity.beforeActionLayout.setOnTouchListener((view, event) -> onTouchPreview(view, event));

        final Runnable fadeOut = () -> fadeOverlayOut();
        // Flash: fades the overlay up to 70 in 200 ms, then after a 200 ms pause fadeOverlayOut
        // drops it back to 0.
        this.alphaAnimator = ObjectAnimator.ofInt(this.layers[2], "alpha", 70).setDuration(200);
        this.alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                imageView.postDelayed(fadeOut, 200);
            }
        });
        this.drawButton.setSelected(true);
        this.eraseButton.setSelected(false);

        // Detached while the editor is open, so only its own cancel and save buttons close it.
        this.activity.backTopView.setOnClickListener(null);
        this.activity.saveButton.setOnClickListener(null);

        this.activity.topBar.setVisibility(View.GONE);
        this.layers[1].setAlpha(this.initialAlpha);
        // The overlay stays hidden except during the flash.
        this.layers[2].setAlpha(0);
        this.seekBar.setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.horiList).setVisibility(View.GONE);
        this.activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.VISIBLE);
        this.actionsLayout.setVisibility(View.VISIBLE);

        this.activity.toolActive = false;
        this.activity.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Saves the processed image and restores the interface.
     */
    private void saveAndClose(){
        // Example: currentStep 2 and lastStep 5 give step 3, deleting main_3 to main_5 so the
        // undone steps can't be redone over this one.
        int nextIndex = this.activity.currentStep + 1;
        this.activity.currentStep = nextIndex;
        if (nextIndex <= this.activity.lastStep) {
            for (int index = this.activity.currentStep; index <= this.activity.lastStep; index++) {
                this.activity.deleteFile("main_" + index + ".png");
            }
        }
        this.activity.lastStep = nextIndex;
        this.activity.currentStepId = nextIndex;
        this.blendPaint.setAlpha(this.currentAlpha);
        // Merges the strokes into the base at the seek bar's alpha; the base then holds what is
        // shown and saved.
        new Canvas(this.baseBitmap).drawBitmap(this.strokeBitmap, 0.0f, 0.0f, this.blendPaint);
        final String fileName = "main_" + this.activity.currentStep + ".png";

        // The PNG is written off the UI thread while restoreUi runs at once and shows the merged
        // base.
        new Thread(() -> saveBaseBitmap(fileName)).start();
        restoreUi();
    }

    /**
     * Redraws the overlay as a red copy of the current strokes and starts the flash; a flash
     * already running is left as it is.
     */
    private void refreshOverlay(){
        this.overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.overlayCanvas.drawBitmap(this.strokeBitmap, 0.0f, 0.0f, this.compositePaint);
        this.layers[2].invalidateSelf();
        if (!this.alphaAnimator.isStarted()) {
            this.alphaAnimator.start();
        }
    }

    @Override
    public void onDrawAction(int action, float x, float y, float scale) {
        // 0 begins a stroke, 1 extends it and 2 ends it.
        if (action == 0) {
            // Example: a longer side of 2000 at scale 2 gives 2000 / 40 = 50 image pixels, so the
            // brush keeps its on-screen size as zoom changes; the SOLID blur of radius 25 adds a
            // soft rim around it.
            float strokeWidth = this.maxDimension / (20.0f * scale);
            // The mask filter is rebuilt only when the width changes.
            if (strokeWidth != this.activePaint.getStrokeWidth()) {
                this.activePaint.setStrokeWidth(strokeWidth);
                this.activePaint.setMaskFilter(new BlurMaskFilter(strokeWidth / 2.0f, BlurMaskFilter.Blur.SOLID));
            }
            this.bottomToolsLayout.setVisibility(View.INVISIBLE);
            this.lastX = x;
            this.lastY = y;
            this.isDrawing = true;
            this.hasStrokes = false;
        } else if (action == 2) {
            // Only a touch that drew something records history.
            if (this.hasStrokes) {
                final int nextPosition = this.historyPosition + 1;
                this.historyPosition = nextPosition;
                // Drops snapshots above the new index: after undoing from 4 to 2, the new stroke
                // becomes 3 and tool_3 and tool_4 are deleted.
                for (int index = nextPosition; index <= this.historyLast; index++) {
                    this.activity.deleteFile("tool_" + index + ".jpg");
                }
                this.historyCurrent = nextPosition;
                this.historyLast = nextPosition;
                final Bitmap snapshotBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // Drawn here, as the UI thread draws into and recycles the stroke layer.
                new Canvas(snapshotBitmap).drawBitmap(this.strokeBitmap, 0.0f, 0.0f, this.layerPaint);
                final String fileName = "tool_" + nextPosition + ".jpg";
                // Created on this thread, so the recycle task posted by the writer runs here.
                final Handler handler = new Handler();

                new Thread(() -> saveToolSnapshot(snapshotBitmap, fileName, handler)).start();
            }
            this.bottomToolsLayout.setVisibility(View.VISIBLE);
            this.isDrawing = false;
        } else if (action == 1 && this.isDrawing) {
            this.hasStrokes = true;
            // Joins the previous point to this one, so the stroke stays continuous between move
            // events.
            this.strokeCanvas.drawLine(this.lastX, this.lastY, x, y, this.activePaint);
            this.lastX = x;
            this.lastY = y;
            this.layers[1].invalidateSelf();
        }
    }

    /**
     * Closes without merging; the base stays as it was.
     */
    public void discard(){
        restoreUi();
    }

    @Override
    public void onLoaded(Bitmap bitmap, int fromPosition, int toPosition) {
        // bitmap is the loaded snapshot; null means loading failed, and historyCurrent falls back
        // to the start of the move.
        if (bitmap != null) {
            // Applies only if the layer still has to move that way: two quick undos from 4 load 3
            // and then 2; if 2 arrives first it applies, and 3 is dropped because 3 is not below
            // position 2.
            if ((toPosition > fromPosition && this.historyPosition < toPosition) || (toPosition < fromPosition && toPosition < this.historyPosition)) {
                // Covers the layer with the filtered image, then the mask cuts it to the
                // snapshot's saved coverage.
                this.strokeCanvas.drawBitmap(this.backgroundBitmap, 0, 0, this.blendPaint);
                this.strokeCanvas.drawBitmap(bitmap, 0, 0, this.maskPaint);
                this.layers[1].invalidateSelf();
                this.historyPosition = toPosition;
                this.historyCurrent = toPosition;
            }
            // The loaded snapshot is recycled whether it was applied or not.
            bitmap.recycle();
            return;
        }
        this.historyCurrent = fromPosition;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelAction:
                restoreUi();
                return;
            case R.id.undoFunction:
                // Undo from 1 needs no file and clears the layer to state 0; from higher it loads
                // the snapshot one below, with historyCurrent moved at once so repeated taps keep
                // stepping down.
                int undoIdx = historyCurrent;
                if (undoIdx < 1) {
                    return;
                }
                if (undoIdx > 1) {
                    int previousIdx = undoIdx - 1;
                    this.historyCurrent = previousIdx;
                    ToolHistory.loadAsync(undoIdx, previousIdx, "tool_" + historyCurrent + ".jpg", this, activity);
                    return;
                }
                this.historyCurrent = 0;
                this.historyPosition = 0;
                this.strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.layers[1].invalidateSelf();
                return;
            case R.id.saveAction:
                saveAndClose();
                return;
            case R.id.redoFunction:
                int redoIdx = historyCurrent;
                // Redo stops at historyLast, the newest snapshot kept.
                if (redoIdx >= historyLast) {
                    return;
                }
                historyCurrent = redoIdx + 1;
                ToolHistory.loadAsync(redoIdx, historyCurrent, "tool_" + historyCurrent + ".jpg", this, activity);
                return;
            default:
                // The draw and erase buttons reach this branch; any view other than the draw
                // button selects erasing.
                if (!view.equals(drawButton)) {
                    activePaint = erasePaint;
                    drawButton.setSelected(false);
                    eraseButton.setSelected(true);
                } else {
                    activePaint = drawPaint;
                    eraseButton.setSelected(false);
                    drawButton.setSelected(true);
                }
                // Flashes the current strokes in red after the switch.
                refreshOverlay();
        }
    }
}
