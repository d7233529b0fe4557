/*
 * Runs an interactive blemish-retouch mode on top of the face activity. It takes over the
 * activity's buttons and image touches. On each finished touch it replaces a square around the
 * point in a working copy with a GPU-filtered version, plus a masked skin patch copied from the
 * best-matching neighbouring square. Applied spots are kept as entries; when drawing reaches each
 * fifth entry, the working image is snapshotted in memory and written to a private PNG, so undo
 * rebuilds from the latest snapshot and replays the remaining entries. Saving paints the working
 * copy onto the original bitmap and records a new main step in the activity, and both save and
 * cancel end in discard, which hands the UI back.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.FaceActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import effects.PimpleFilter;
import imaging.ToolHistory;

public class PimplesEditor implements FaceActivity.ActionListener, View.OnClickListener, ScaledImg.OnTouchInterface, ToolHistory.HistoryListener {
    public FaceActivity activity;
    public Bitmap originalBitmap;
    public ScaledImg scaledImage;
    private ConstraintLayout faceLayout;
    private ConstraintLayout bottomTools;
    private FrameLayout cancelButton, saveButton;
    private TextView pimplesLabel;

    private ImageView previewView;
    /**
     * Layers of the magnifier: index 0 holds the mask bitmap that showPreview repaints with image
     * content through previewCanvas, and index 1 is a fixed foreground drawn over it.
     */
    private BitmapDrawable[] previewDrawables = new BitmapDrawable[2];

    /**
     * editedBitmap is the working image on screen, drawn into through editCanvas; toolBitmap is
     * the snapshot taken at the last multiple of five entries, which undo uses as its replay base.
     */
    public Bitmap editedBitmap, toolBitmap;
    /**
     * undoBitmap is the snapshot one section older than toolBitmap and is null while undo waits
     * for an older one to load from file; maskBitmap is the decoded spot mask, rescaled for each
     * spot in applyPimple.
     */
    private Bitmap undoBitmap, maskBitmap;
    private Canvas editCanvas, previewCanvas;
    private Paint maskPaint, bitmapPaint;
    private int backgroundColor;

    private GPUImage gpuImage;
    private PimpleFilter filter;
    /**
     * Set by action 0 and cleared when action 2 finishes; showPreview draws nothing and action 2
     * applies nothing while it is false.
     */
    private boolean drawing;
    private float minScale;
    /**
     * pimpleSize is the magnifier's side in pixels; pimpleRadius is divided once by minScale in
     * initPreview and again by the current zoom for each spot.
     */
    private int pimpleSize, pimpleRadius;
    private final Handler handler = new Handler();
    private Runnable delayedPreview;

    /**
     * Every spot drawn, in order, including undone ones that redo can still reapply; historyIndex
     * counts how many are applied, so entries from historyIndex on form the redo tail, and discard
     * sets it to -1.
     */
    private final List<PimpleEntry> entries = new ArrayList<>();
    private int historyIndex;

    /**
     * One recorded spot: its centre in bitmap coordinates and the radius used, which is all
     * applyPimple needs to replay it during undo and redo.
     */
    private static class PimpleEntry {
        float posX, posY;
        int radius;

        PimpleEntry(float x, float y, int r) {
            posX = x;
            posY = y;
            radius = r;
        }
    }

    /**
     * The bitmap passed in is the undo base below five entries and is painted over on save, so it
     * must be mutable.
     */
    public PimplesEditor(Bitmap originalBitmap, FaceActivity activity, ScaledImg scaledImage) {
        this.originalBitmap = originalBitmap;
        this.activity = activity;
        this.scaledImage = scaledImage;
        setupViews();
    }

    /**
     * Tears the mode down: deletes checkpoint files tool_0 through tool_(entries.size()/5), so 12
     * entries remove tool_0 to tool_2, recycles every buffer and gives the buttons, touch handling
     * and bars back to the activity. A historyIndex of -1 makes a late onLoaded call ignore its
     * bitmap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void discard() {
        // Removing all tools and restoring unsaved image
        for (int i = 0; i <= entries.size() / 5; i++) {
            activity.deleteFile("tool_" + i + ".png"); // Removing tools if exists
        }
        historyIndex = -1;
        editedBitmap.recycle();
        previewDrawables[0].getBitmap().recycle();
        previewDrawables[1].getBitmap().recycle();
        gpuImage.deleteImage();
        toolBitmap.recycle();
        if (undoBitmap != null) {
            undoBitmap.recycle();
        }
        maskBitmap.recycle();
        entries.clear();

        // previewView was added by initPreview, so removing it leaves faceLayout as it was before
        // the mode started.
        faceLayout.removeView(previewView);
        scaledImage.setOnTouchInterface(null); // Disabling touches for editing

        activity.undoButton.setOnClickListener(activity);
        activity.redoButton.setOnClickListener(activity);
        cancelButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        activity.backTopView.setOnClickListener(activity);
        activity.saveButton.setOnClickListener(activity);

        // Replaces the onPreviewTouch lambda set in setupViews, returning hold-to-compare to the
        // activity.
        activity.beforeActionLayout.setOnTouchListener(activity);

        scaledImage.setImageBitmap(originalBitmap); // Restoring main image without the tool
        activity.topBar.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.GONE);
        activity.findViewById(R.id.horiList).setVisibility(View.VISIBLE);

        pimplesLabel.setVisibility(View.GONE);
    }

    /**
     * Builds the magnifier: a pimpleSize square ImageView pinned to faceLayout's top-left with
     * padding_8 margins, hidden until showPreview. Both drawables are rasterised into their own
     * bitmaps so the mask layer can be redrawn later. It reads pimpleSize, pimpleRadius and
     * minScale, so it must run after setupViews sets them.
     */
    private void initPreview() {
        ConstraintLayout.LayoutParams pimplePreviewParams = new ConstraintLayout.LayoutParams(pimpleSize, pimpleSize);
        pimplePreviewParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.padding_8);
        pimplePreviewParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.padding_8);
        pimplePreviewParams.leftToLeft = faceLayout.getId();
        pimplePreviewParams.topToTop = faceLayout.getId();
        previewView = new ImageView(activity);
        faceLayout.addView(previewView, pimplePreviewParams);
        previewView.setVisibility(View.GONE);

        // Pimple preview = Mask part + Foreground part drawn over it
        Drawable pimplePreviewMask = activity.getResources().getDrawable(R.drawable.pimple_mask);
        Drawable pimplePreviewForeground = activity.getResources().getDrawable(R.drawable.pimple_foreground);

        // The compound division truncates to int; for example a radius of 40 with minScale 0.5
        // becomes 80.
        pimpleRadius /= minScale;
        Bitmap previewMaskBmp = Bitmap.createBitmap(pimpleSize, pimpleSize, Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewMaskBmp);
        pimplePreviewMask.setBounds(0, 0, previewCanvas.getWidth(), previewCanvas.getHeight());
        pimplePreviewMask.draw(previewCanvas);

        Bitmap previewForegroundBmp = Bitmap.createBitmap(previewMaskBmp.getWidth(), previewMaskBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas previewForegroundCan = new Canvas(previewForegroundBmp);
        pimplePreviewForeground.setBounds(0, 0, previewForegroundCan.getWidth(), previewForegroundCan.getHeight());
        pimplePreviewForeground.draw(previewForegroundCan);

        // Wrapping previewMaskBmp here lets showPreview draw into it through previewCanvas and
        // then invalidate only this layer.
        previewDrawables[0] = new BitmapDrawable(activity.getResources(), previewMaskBmp);
        previewDrawables[1] = new BitmapDrawable(activity.getResources(), previewForegroundBmp);

        previewView.setImageDrawable(new LayerDrawable(previewDrawables));
    }

    /**
     * Returns a new mutable ARGB_8888 grayscale copy of src made with OpenCV; matToBitmap spreads
     * the single gray channel to red, green and blue, and the caller must recycle the result.
     */
    private Bitmap blurBitmap(Bitmap src) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Mat m = new Mat();
        Utils.bitmapToMat(result, m);
        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY);
        Utils.matToBitmap(m, result);
        m.release();
        return result;
    }

    /**
     * Scores how alike two same-sized patches are: analyzed is made grayscale, then the absolute
     * red differences are averaged and scaled to 0..1, 0 meaning identical. Example: four pixels
     * with red gaps 0, 51, 102 and 255 give (0 + 0.2 + 0.4 + 1) / 4 = 0.4. The pixel count comes
     * from source, so analyzed must have the same size.
     */
    private double computeDifference(Bitmap source, Bitmap analyzed) {
        Bitmap analyzedBlurred = blurBitmap(analyzed);
        int length = source.getWidth() * source.getHeight();
        int[] sourcePix = new int[length];
        int[] targetPix = new int[length];
        source.getPixels(sourcePix, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        analyzedBlurred.getPixels(targetPix, 0, analyzedBlurred.getWidth(), 0, 0, analyzedBlurred.getWidth(), analyzedBlurred.getHeight());
        analyzedBlurred.recycle();

        double distance = 0.0;
        for (int i = 0; i < length; i++) {
            distance += (double) Math.abs(Color.red(sourcePix[i]) - Color.red(targetPix[i])) / 255;
        }

        return distance / length;
    }

    /**
     * While beforeActionLayout is pressed the untouched original is shown, and on up or cancel the
     * working image returns; returning true keeps the rest of the gesture coming here.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // Set original image while holding
                scaledImage.setImageBitmap(originalBitmap);
                break;
            case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP: // Set tool image on release
                scaledImage.setImageBitmap(editedBitmap);
                break;
        }
        return true;
    }

    /**
     * Runs on a worker thread and writes originalBitmap, already carrying the edits, as PNG to
     * app-private storage; errors are only logged.
     */
    private void saveOriginalToFile(String fileName) {
        try {
            FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.d("My", "Error (save Bitmap): " + e.getMessage());
        }
    }

    /**
     * Writes a checkpoint copy as PNG, then recycles it on this worker thread once compress is
     * done, so callers must hand over a bitmap they no longer use.
     */
    private void saveToolToFile(Bitmap checkpoint, String fileName) {
        try {
            FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            checkpoint.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.d("My", "Error (FacePimples save toolBitmap): " + e.getMessage());
        }
        checkpoint.recycle();
    }

    /**
     * Reads sizes and minScale before initPreview, builds every buffer from originalBitmap, then
     * routes touches and buttons here and swaps the activity's bars for the save-or-close row.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // Getting views && resources
        bottomTools = activity.findViewById(R.id.navBottomTools);
        cancelButton = activity.findViewById(R.id.cancelAction);
        saveButton = activity.findViewById(R.id.saveAction);
        faceLayout = activity.findViewById(R.id.face_act);
        pimplesLabel = activity.findViewById(R.id.pimplesAction);

        pimpleSize = activity.getResources().getDimensionPixelSize(R.dimen.pimple_dim);
        // Example: pimple_dim 100 px and pimple_circle_padding 10 px give (100 - 20) / 2 = 40.
        pimpleRadius = (pimpleSize - activity.getResources().getDimensionPixelSize(R.dimen.pimple_circle_padding) * 2) / 2;
        minScale = scaledImage.getCalculatedMinScale();
        backgroundColor = activity.getResources().getColor(R.color.imageBG);
        initPreview();
        // Inits for tools
        gpuImage = new GPUImage(activity);
        filter = new PimpleFilter();
        filter.setStrength(0.25f);
        filter.setOffset(-1.5f);
        maskPaint = new Paint();
        // SRC_IN keeps the destination's alpha: applyPimple uses it to cut the matched texture to
        // the spot mask, and showPreview uses it to clip the magnifier content to its shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        bitmapPaint = new Paint();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // Decoded mutable so it can serve as a drawing target; rescaled copies in applyPimple are
        // made mutable again.
        maskBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pimple_mask_bmp, options);
        // Buffers
        editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        toolBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Starts blank, since no snapshot exists before the fifth entry.
        undoBitmap = toolBitmap.copy(Bitmap.Config.ARGB_8888, true); // copy of tools for undo function
        // editCanvas draws straight into the displayed bitmap, so results appear after
        // scaledImage.invalidate without setting the image again.
        editCanvas = new Canvas(editedBitmap);

        ((TextView) activity.findViewById(R.id.name)).setText(activity.getResources().getString(R.string.face_pimples));
        // From here on, touches on the image arrive in onDrawAction instead of the activity.
        scaledImage.setOnTouchInterface(this); // Receiving touches

        activity.undoButton.setOnClickListener(this);
        activity.redoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        activity.beforeActionLayout.setOnTouchListener((view, event) -> onPreviewTouch(view, event));

        pimplesLabel.setVisibility(View.VISIBLE);
        scaledImage.setImageBitmap(editedBitmap); // Showing current bitmap after inits
        activity.backTopView.setOnClickListener(null);
        activity.saveButton.setOnClickListener(null);
        activity.topBar.setVisibility(View.GONE);
        activity.findViewById(R.id.horiList).setVisibility(View.GONE);
        activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.VISIBLE);
    }

    /**
     * The 4*rad square centred on (x, y) must lie inside editedBitmap, which action 2 checks
     * before calling, or createBitmap throws. Filters that square, picks a neighbouring texture,
     * masks it and draws both back in place.
     */
    private void applyPimple(float x, float y, int rad) {
        // Example: x = y = 100 and rad 10 cut a 40x40 square starting at (80, 80).
        Bitmap tempBitmap = Bitmap.createBitmap(editedBitmap, (int) x - rad * 2, (int) y - rad * 2, rad * 4, rad * 4);
        gpuImage.setImage(tempBitmap); // Changing bounds & pos
        gpuImage.setFilter(filter);
        Bitmap destBitmap = gpuImage.getBitmapWithFilterApplied(); // Img with filter applied
        tempBitmap.recycle();

        // Contour bitmap processing with mask
        Bitmap contourSource = Bitmap.createBitmap(destBitmap, rad, rad, rad * 2, rad * 2);
        // Blurred for matching
        Bitmap blurredPiece = blurBitmap(contourSource);
        contourSource.recycle();
        // Simple matching texture for properly pasting
        double minDif = 1;
        Bitmap contourBitmap = Bitmap.createBitmap(blurredPiece.getWidth(), blurredPiece.getHeight(), Bitmap.Config.ARGB_8888); //Empty bitmap temp for mask
        double diff;

        // Candidates are the 2*rad squares directly left, right, below and above the spot; in the
        // example the left one spans x 70..90, y 90..110. Each test keeps its square inside the
        // bitmap along its own axis; the other axis is covered by action 2's check. Losers are
        // recycled at once and a winner replaces contourBitmap.
        if (x - rad * 3 >= 0) { // Left side 3 steps
            Bitmap analyzed = Bitmap.createBitmap(editedBitmap, (int) x - rad * 3, (int) y - rad, blurredPiece.getWidth(), blurredPiece.getHeight());
            diff = computeDifference(blurredPiece, analyzed);
            if (diff < 1) {
                minDif = diff; // Save best option if less than 1
                contourBitmap.recycle();
                contourBitmap = analyzed;
            } else {
                analyzed.recycle();
            }
        }

        if (x + rad * 3 <= editedBitmap.getWidth()) { // Right side 3 steps
            Bitmap analyzed = Bitmap.createBitmap(editedBitmap, (int) x + rad, (int) y - rad, blurredPiece.getWidth(), blurredPiece.getHeight());
            diff = computeDifference(blurredPiece, analyzed);
            if (diff < minDif) {
                minDif = diff; // Save the best
                contourBitmap.recycle();
                contourBitmap = analyzed;
            } else {
                analyzed.recycle();
            }
        }

        if (y + rad * 3 <= editedBitmap.getHeight()) { // Down side 3 steps
            Bitmap analyzed = Bitmap.createBitmap(editedBitmap, (int) x - rad, (int) y + rad, blurredPiece.getWidth(), blurredPiece.getHeight());
            diff = computeDifference(blurredPiece, analyzed);
            if (diff < minDif) {
                minDif = diff; // Save the best
                contourBitmap.recycle();
                contourBitmap = analyzed;
            } else {
                analyzed.recycle();
            }
        }

        if (y - rad * 3 >= 0) { // Upper side 3 steps
            Bitmap analyzed = Bitmap.createBitmap(editedBitmap, (int) x - rad, (int) y - rad * 3, blurredPiece.getWidth(), blurredPiece.getHeight());
            if (computeDifference(blurredPiece, analyzed) < minDif) {
                contourBitmap.recycle(); // Save the best
                contourBitmap = analyzed;
            } else {
                analyzed.recycle();
            }
        }
        blurredPiece.recycle();

        // Binary Mask for cutting source contour texture Start
        Bitmap pimpleMask = Bitmap.createScaledBitmap(maskBitmap, rad * 4, rad * 4, true);
        if (!pimpleMask.isMutable()) {
            Bitmap buffer = pimpleMask.copy(Bitmap.Config.ARGB_8888, true);
            pimpleMask.recycle();
            pimpleMask = buffer;
        }
        // Stretching the 2*rad winner to 4*rad doubles its texture so it covers the whole mask.
        Bitmap scaledContour = Bitmap.createScaledBitmap(contourBitmap, destBitmap.getWidth(), destBitmap.getHeight(), true);

        Canvas maskCanvas = new Canvas(pimpleMask); // Buffer for merges, it can't be without buffer
        // Afterwards pimpleMask holds the texture only where the mask was opaque and is
        // transparent elsewhere.
        maskCanvas.drawBitmap(scaledContour, 0, 0, maskPaint); // Backward merging (cropping contour's texture)
        scaledContour.recycle();
        contourBitmap.recycle();
        /* Binary Mask for cropping Stop */

        // All bitmaps merge
        editCanvas.drawBitmap(destBitmap, (int) x - rad * 2, (int) y - rad * 2, bitmapPaint);
        editCanvas.drawBitmap(pimpleMask, (int) x - rad * 2, (int) y - rad * 2, bitmapPaint);
        destBitmap.recycle();
        pimpleMask.recycle();
    }

    /**
     * Commits the edit as a new main step. Example: currentStep 2 and lastStep 4 become step 3,
     * main_3.png and main_4.png are deleted, lastStep and currentStepId become 3, and a new
     * main_3.png is written.
     */
    private void saveResult() {
        activity.currentStep++;
        for (int i = activity.currentStep; i <= activity.lastStep; i++) {
            activity.deleteFile("main_" + i + ".png");
        }
        activity.lastStep = activity.currentStep; // Actualize number for future data
        activity.currentStepId = activity.lastStep; // Actualize number for sync data

        // originalBitmap must be mutable, as a Canvas on an immutable bitmap throws
        // IllegalStateException.
        Canvas canvas = new Canvas(originalBitmap);
        canvas.drawBitmap(editedBitmap, 0, 0, bitmapPaint);

        final String fileName = "main_" + activity.currentStep + ".png";
        // The name is fixed before the thread starts, so a later change to currentStep cannot
        // alter the file written.
        new Thread(() -> saveOriginalToFile(fileName)).start();
        // discard recycles editedBitmap and shows originalBitmap, which now carries the edits;
        // originalBitmap itself is not recycled there.
        discard(); // At whatever case need to restore
    }

    /**
     * Steps back one entry and does nothing while undoBitmap is null, that is, until a pending
     * load arrives. Example: at 15, toolBitmap becomes the snapshot from 10, tool_1.png is
     * requested for undoBitmap, the index drops to 14, and entries 10..13 are replayed on
     * toolBitmap. At 12 it drops to 11 and replays only entry 10.
     */
    private void undo() {
        if (undoBitmap != null) {
            if (historyIndex % 5 == 0 && historyIndex != 5) { // Tool change for undo
                toolBitmap.recycle();
                toolBitmap = undoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                undoBitmap.recycle();
                // At index 10, the previous base is the one at 5, and no file exists for a base
                // below that. Otherwise undoBitmap stays null until the older checkpoint file is
                // read back through onLoaded.
                if (historyIndex != 5 * 2) {
                    undoBitmap = null;

                    int from = historyIndex / 5 - 1;
                    int to = historyIndex / 5 - 2;
                    ToolHistory.loadAsync(from, to, "tool_" + to + ".png", this, activity);
                }
            }

            historyIndex--;
            // Clearing and repainting the base removes every spot before replay; below five
            // entries the base is the untouched original.
            editCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            editCanvas.drawBitmap(historyIndex < 5 ? originalBitmap : toolBitmap, 0, 0, bitmapPaint);

            // Data synthesis on canvas from data list
            int amount = historyIndex - historyIndex % 5;
            for (int i = amount; i < historyIndex; i++) { // From first in set to last in set
                PimpleEntry entry = entries.get(i);
                applyPimple(entry.posX, entry.posY, entry.radius);
            }

            scaledImage.invalidate();
        }
    }

    // Listeners
    @Override
    public void onDrawAction(int action, float x, float y, float scale) {
        // Codes handled: 0 starts a touch, hides the bottom tools and shows the preview after 50
        // ms; 1 moves the preview; 2 ends the touch and applies a spot. Coordinates are used as
        // editedBitmap pixels.
        switch (action) {
            case 0: // Delayed preview
                drawing = true;
                delayedPreview = () -> showPreview(x, y, scale);
                bottomTools.setVisibility(View.INVISIBLE);
                handler.postDelayed(delayedPreview, 50);
                break;
            case 1: // Instant preview update
                showPreview(x, y, scale);
                break;
            case 2: // Applying pimple and hiding preview
                handler.removeCallbacks(delayedPreview);
                bottomTools.setVisibility(View.VISIBLE);
                // An x of -1, or no preceding action 0, ends the touch without a spot.
                if (x == -1 || !drawing) {
                    drawing = false;
                    previewView.setVisibility(View.GONE);
                    return;
                }

                // Example: pimpleRadius 80 at zoom 2 gives rad 40, so the touch must lie at least
                // 80 px from every bitmap edge.
                int rad = (int) (pimpleRadius / scale);
                if (x - rad * 2 < 0 || x + rad * 2 > editedBitmap.getWidth() ||
                        y - rad * 2 < 0 || y + rad * 2 > editedBitmap.getHeight()) {
                    previewView.setVisibility(View.GONE);
                    return; // Ignoring touch if not on bitmap
                }

                applyPimple(x, y, rad);

                // Clear old file tools in case of re-drawing
                int from = historyIndex / 5 + 1; // starting from next section
                int to = entries.size() / 5; // all file that exists
                for (int i = from; i <= to; i++) {
                    activity.deleteFile("tool_" + i + ".png");
                }

                int amount = entries.size() - historyIndex; // Deleting all redo values if used redo
                for (int i = 0; i < amount; i++) {
                    entries.remove(historyIndex);
                }

                historyIndex++; // Save data in array
                entries.add(new PimpleEntry(x, y, rad));

                scaledImage.invalidate();

                // At each multiple of five the snapshots rotate, the old toolBitmap becoming
                // undoBitmap and the working image becoming toolBitmap, and
                // tool_(historyIndex/5).png is written, e.g. tool_2.png at 10.
                if (historyIndex % 5 == 0) {
                    if (undoBitmap != null) {
                        undoBitmap.recycle();
                    }
                    undoBitmap = toolBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    toolBitmap.recycle();
                    toolBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    final String fileName = "tool_" + historyIndex / 5 + ".png";
                    // The thread writes its own copy: undo or cancel may recycle or replace
                    // toolBitmap before it is done.
                    final Bitmap checkpoint = toolBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    new Thread(() -> saveToolToFile(checkpoint, fileName)).start();
                }
                drawing = false;
                previewView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Cancelling from the activity ends the mode the same way as the cancel button.
     */
    @Override
    public void cancel() {
        discard();
    }

    /**
     * Receives the checkpoint that undo requested; it is kept only while undoBitmap is still null
     * and the mode has not been discarded.
     */
    @Override
    public void onLoaded(Bitmap loadedState, int from, int to) {
        if (undoBitmap == null && historyIndex != -1) { // Only for undo. Not re-do
            undoBitmap = loadedState;
        }
    }

    /**
     * Undo is skipped at zero entries applied, and redo runs only while a redo tail exists.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelAction: // Discarding everything including on file
                discard();
                break;
            case R.id.undoFunction:
                if (historyIndex != 0) { //Undo only if history exists
                    undo();
                }
                break;
            case R.id.redoFunction:
                if (historyIndex < entries.size()) { // Work only if needed
                    PimpleEntry entry = entries.get(historyIndex);
                    applyPimple(entry.posX, entry.posY, entry.radius); // Adding data from list
                    historyIndex++; // Special for undo
                    // Rotates snapshots at multiples of five in memory, as action 2 does, but
                    // writes no file.
                    if (historyIndex % 5 == 0) {
                        if (undoBitmap != null) {
                            undoBitmap.recycle();
                        }
                        undoBitmap = toolBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        toolBitmap.recycle();
                        toolBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    scaledImage.invalidate();
                }
                break;
            case R.id.saveAction:
                saveResult();
                break;
        }
    }

    /**
     * Crops a square of side pimpleSize / previewScale around (x, y) from editedBitmap and scales
     * it to the magnifier's size. Example: pimpleSize 100, minScale 0.5 and zoom 2 give
     * previewScale 1, a 100 px crop and offset 50.
     */
    public void showPreview(float x, float y, float scale) {
        if (drawing) {
            float previewScale = minScale * scale;
            int radius = (int) (pimpleSize / previewScale);
            int offset = radius / 2;
            int offsetX = (int) x;
            int offsetY = (int) y;

            int startX = Math.max(offsetX - offset, 0);
            int startY = Math.max(offsetY - offset, 0);

            // Clamps the crop at the right and bottom edges; a touch past them leaves zero or
            // negative size and nothing is drawn.
            int width = Math.min(radius, originalBitmap.getWidth() - startX);
            int height = Math.min(radius, originalBitmap.getHeight() - startY);
            if (width <= 0 || height <= 0) {
                return;
            }

            Bitmap tempBitmap = Bitmap.createBitmap(editedBitmap, startX, startY, width, height);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) (width * previewScale), (int) (height * previewScale), true);
            // SRC_IN fills only already-opaque pixels, so this wipes the last frame while keeping
            // the mask's shape.
            previewCanvas.drawColor(backgroundColor, PorterDuff.Mode.SRC_IN);
            // If the crop was clamped at the left or top edge, it is shifted so the touch point
            // stays centred: a touch at x 20 in the example draws the content (50 - 20) * 1 = 30
            // px to the right.
            previewCanvas.drawBitmap(scaledBitmap, startX == 0 ? (offset - offsetX) * previewScale : 0,
                    startY == 0 ? (offset - offsetY) * previewScale : 0, maskPaint);
            tempBitmap.recycle();
            scaledBitmap.recycle();

            previewDrawables[0].invalidateSelf();
            previewView.setVisibility(View.VISIBLE);
        }
    }
}
