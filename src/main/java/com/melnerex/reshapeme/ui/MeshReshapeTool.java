/*
 * Warps a photo by dragging: a grid of about 100 cells along the longer side covers the bitmap,
 * each drag pushes the vertices near its start point along the drag, and the source is redrawn
 * through the distorted mesh into a working bitmap. After background grid setup, this object takes
 * over the activity's undo, redo, cancel, save and strength controls until cancel or save hands
 * them back. Each drag is stored as per-vertex offsets, so undo and redo subtract or re-add them
 * instead of keeping bitmaps. Saving copies the result into the source and writes a numbered PNG.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.FaceActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MeshReshapeTool implements FaceActivity.ActionListener, View.OnClickListener, ScaledImg.OnTouchInterface {
    /**
     * sourceBitmap stays unwarped until saving; workBitmap holds the live result, and backupBitmap
     * is a clean copy of it while brush outlines are drawn on top, with its recycled state meaning
     * no copy is held.
     */
    public Bitmap sourceBitmap, workBitmap, backupBitmap;
    public FaceActivity activity;
    /**
     * True from a press until its release; the seek bar checks it to keep backupBitmap alive for a
     * pending stroke.
     */
    public boolean touching;

    /**
     * Radius in bitmap pixels; vertices closer than this to the press point move, fully at the
     * center and fading to zero at the rim.
     */
    public int brushRadius;
    public float cellWidth;

    /**
     * Interleaved x,y positions of (gridColumns+1)*(gridRows+1) vertices, row by row; vertex (gx,
     * gy) sits at index (gy*(gridColumns+1)+gx)*2.
     */
    private float[] mesh;
    public Paint circlePaint;
    private Paint linePaint;
    public Canvas canvas;
    public ConstraintLayout navBar;
    private FrameLayout cancelButton, saveButton;
    public ScaledImg imageView;
    private SeekBar strengthBar;

    /**
     * Index in history of the last applied step; -1 means nothing applied, and entries above it
     * are redo steps.
     */
    private int historyIndex = -1;
    private int gridColumns, gridRows, halfMaxSide;
    /**
     * touchX/touchY hold the press point, which is the warp center, not the release point.
     */
    private float cellHeight, touchX, touchY;

    private final List<WarpStep> history = new ArrayList<>();

    /**
     * One drag's offsets over the vertex box minX..maxX by minY..maxY, both inclusive;
     * displacement[gy-minY][gx-minX] holds the x then y amount actually added, zero outside the
     * brush.
     */
    static class WarpStep {
        float[][][] displacement;
        int minX, minY, maxX, maxY;

        WarpStep(int x1, int y1, int x2, int y2, float[][][] disp) {
            this.displacement = disp;
            this.minX = x1;
            this.minY = y1;
            this.maxX = x2;
            this.maxY = y2;
        }
    }

    public MeshReshapeTool(Bitmap bitmap, FaceActivity activity, ScaledImg imageView) {
        this.sourceBitmap = bitmap;
        this.activity = activity;
        this.imageView = imageView;

        activity.loadingLayout.setVisibility(View.VISIBLE);
        // The Handler binds to the constructing thread's looper, so onLoadDone and setupControls
        // run there while initGrid runs on the new thread.
        Handler handler = new Handler();
        new Thread(() -> prepareGrid(handler)).start();
    }

    /**
     * Moves each vertex within brushRadius of the press point by the offset times
     * (brushRadius-d)/brushRadius, records what it added, then redraws the full source through the
     * mesh. Example: a vertex 60 px away with radius 120 gets half the offset.
     */
    private void applyWarp(int x1, int y1, int x2, int y2, float offsetX, float offsetY) {
        float[][][] disp = new float[y2 - y1 + 1][x2 - x1 + 1][2];
        for (int gy = y1; gy <= y2; gy ++) {
            for (int gx = x1; gx <= x2; gx ++) {
                int idx = ((gy * (gridColumns + 1)) + gx) * 2;
                float px = mesh[idx];
                float py = mesh[idx + 1];
                float d = (float) Math.sqrt(
                        (touchX - px) * (touchX - px) +
                                (touchY - py) * (touchY - py));
                if (d < brushRadius) {
                    float factor = (brushRadius - d) / brushRadius;
                    // Edge vertices slide only along their edge so the image border stays on the
                    // bitmap edge: top and bottom rows move only in x, left and right columns,
                    // corners included, only in y.
                    if (gx != 0 && gx != gridColumns) {
                        if (gy != 0 && gy != gridRows) {
                            mesh[idx] += offsetX * factor;
                            mesh[idx + 1] += offsetY * factor;
                            disp[gy - y1][gx - x1][0] = offsetX * factor;
                            disp[gy - y1][gx - x1][1] = offsetY * factor;
                        } else {
                            mesh[idx] += offsetX * factor;
                            disp[gy - y1][gx - x1][0] = offsetX * factor;
                        }
                    } else {
                        mesh[idx + 1] += offsetY * factor;
                        disp[gy - y1][gx - x1][1] = offsetY * factor;
                    }
                }
            }
        }
        history.add(new WarpStep(x1, y1, x2, y2, disp));
        canvas.drawBitmapMesh(sourceBitmap, gridColumns, gridRows, mesh, 0, null, 0, null);
        imageView.invalidate();
    }

    /**
     * Adds (direction 1, redo) or subtracts (direction -1, undo) a step's stored offsets and
     * redraws; the mesh returns to its earlier values up to float rounding.
     */
    private void replayWarp(int x1, int y1, int x2, int y2, float[][][] disp, int direction) {
        for (int gy = y1; gy <= y2; gy ++) {
            for (int gx = x1; gx <= x2; gx ++) {
                int idx = ((gy * (gridColumns + 1)) + gx) * 2;
                mesh[idx] += disp[gy - y1][gx - x1][0] * direction;
                mesh[idx + 1] += disp[gy - y1][gx - x1][1] * direction;
            }
        }
        canvas.drawBitmapMesh(sourceBitmap, gridColumns, gridRows, mesh, 0, null, 0, null);
        imageView.invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void resetEditor() {
        workBitmap.recycle();
        history.clear();
        imageView.setOnTouchInterface(null);
        strengthBar.setOnSeekBarChangeListener(null);
        activity.undoButton.setOnClickListener(activity);
        activity.redoButton.setOnClickListener(activity);
        cancelButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        activity.backTopView.setOnClickListener(activity);
        activity.saveButton.setOnClickListener(activity);
        activity.beforeActionLayout.setOnTouchListener(activity);
        imageView.setImageBitmap(sourceBitmap);
        activity.topBar.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.GONE);
        activity.findViewById(R.id.horiList).setVisibility(View.VISIBLE);
        strengthBar.setVisibility(View.GONE);
    }

    private void onLoadDone() {
        activity.loadingLayout.setVisibility(View.GONE);
        activity.toolActive = false;
        setupControls();
    }

    private void prepareGrid(Handler handler) {
        initGrid();
        handler.post(this::onLoadDone);
    }

    /**
     * Holding the before area shows the untouched source, lifting or cancelling shows the warp
     * again; returning true keeps the gesture's later events arriving.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.setImageBitmap(sourceBitmap);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                imageView.setImageBitmap(workBitmap);
                break;
        }
        return true;
    }

    /**
     * The quality 100 has no effect on lossless PNG, and any exception is ignored, so the caller
     * never learns whether the file was written.
     */
    private void writeBitmap(String fileName) {
        try {
            FileOutputStream outStream = activity.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (Exception ignored) { }
    }

    private void saveEdits() {
        // Example: with currentStep 2 and lastStep 4, the step becomes 3, main_3.png and
        // main_4.png are deleted as stale redo files, lastStep becomes 3 and a new main_3.png is
        // written.
        activity.currentStep ++;
        if (activity.currentStep <= activity.lastStep)
            for (int i = activity.currentStep; i <= activity.lastStep; i ++)
                activity.deleteFile("main_" + i + ".png");
        activity.currentStepId = activity.lastStep = activity.currentStep;
        // Must come before resetEditor, which recycles workBitmap; later tools and the file then
        // see the warp.
        new Canvas(sourceBitmap).drawBitmap(workBitmap, 0, 0, circlePaint);

        String fileName = "main_" + activity.currentStep + ".png";
        new Thread(() -> writeBitmap(fileName)).start();
        resetEditor();
    }

    // action: 0 = press, 1 = drag, 2 = release
    @Override
    public void onDrawAction(int action, float x, float y, float zoom) {
        // Press keeps a clean copy and draws the brush outline; drag redraws from that copy with
        // outlines at both ends and a dashed line; release restores the copy and applies the warp.
        switch (action) {
            case 0:
                touching = true;
                touchX = x;
                touchY = y;

                backupBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                canvas.drawCircle(x, y, brushRadius, circlePaint);
                imageView.invalidate();
                navBar.setVisibility(View.INVISIBLE);
                break;
            case 1:
                if (touching) {
                    canvas.drawBitmap(backupBitmap, 0, 0, null);
                    canvas.drawCircle(touchX, touchY, brushRadius, circlePaint);
                    canvas.drawCircle(x, y, brushRadius, circlePaint);
                    canvas.drawLine(touchX, touchY, x, y, linePaint);
                    imageView.invalidate();
                }
                break;
            case 2:
                navBar.setVisibility(View.VISIBLE);
                // backupBitmap stays recycled when no press preceded this release, so it is
                // checked before being drawn.
                if (!backupBitmap.isRecycled()) {
                    canvas.drawBitmap(backupBitmap, 0, 0, null);
                    backupBitmap.recycle();
                }
                if (touching && x != -1f) {
                    // The offset reduces to dx = cellWidth*(x-touchX)/halfMaxSide and dy =
                    // cellHeight*(y-touchY)/halfMaxSide. Example: 20 px cells, halfMaxSide 1000
                    // and a 500 px drag to the right give dx 10 px, dy 0 at the brush center.
                    float angle = (float) Math.toDegrees(Math.atan2(touchY - y, x - touchX));
                    float scale = (float) Math.sqrt(Math.pow(touchY - y, 2) +
                            (Math.pow(touchX - x, 2))) / halfMaxSide;
                    float dx = cellWidth * scale * (float) Math.cos(Math.toRadians(angle));
                    float dy = -cellHeight * scale * (float) Math.sin(Math.toRadians(angle));

                    // Vertex box around the brush, clamped to the grid: touchX 500, radius 120 and
                    // 20 px cells give columns 19 to 32. A press far outside the image yields an
                    // empty or inverted box, and nothing is recorded.
                    int x1 = Math.max((int) ((touchX - brushRadius) / cellWidth), 0);
                    int x2 = Math.min((int) ((touchX + brushRadius) / cellWidth) + 1, gridColumns);
                    int y1 = Math.max((int) ((touchY - brushRadius) / cellHeight), 0);
                    int y2 = Math.min((int) ((touchY + brushRadius) / cellHeight) + 1, gridRows);
                    if (x2 - x1 > 0 && y2 - y1 > 0) {
                        // Example: three entries and historyIndex 0 after two undos; the index
                        // becomes 1 and entries 1 and 2 are removed before the new step is added.
                        historyIndex ++;
                        while (history.size() > historyIndex)
                            history.remove(history.size() - 1);
                        applyWarp(x1, y1, x2, y2, dx, dy);
                    } else {
                        touching = false;
                        return;
                    }
                }
                touching = false;
                break;
        }
    }

    @Override
    public void cancel() {
        resetEditor();
    }

    /**
     * The longer side gets 100 cells and the other as many whole cells of that size as fit, then
     * both sizes stretch to cover the bitmap. Example: 2000 by 1000 gives 100 by 50 cells of 20
     * px, brushRadius 120 and halfMaxSide 1000.
     */
    public void initGrid() {
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            gridColumns = 100;
            cellWidth = (float) sourceBitmap.getWidth() / gridColumns;
            gridRows = (int) (sourceBitmap.getHeight() / cellWidth);
            cellHeight = (float) sourceBitmap.getHeight() / gridRows;
        } else {
            gridRows = 100;
            cellHeight = (float) sourceBitmap.getHeight() / gridRows;
            gridColumns = (int) (sourceBitmap.getWidth() / cellHeight);
            cellWidth = (float) sourceBitmap.getWidth() / gridColumns;
        }
        brushRadius = (int) (cellWidth * 6);
        halfMaxSide = Math.max(sourceBitmap.getHeight(), sourceBitmap.getWidth()) / 2;

        mesh = new float[(gridColumns + 1) * (gridRows + 1) * 2];
        // Vertex v = i/2 sits at column v % (gridColumns+1) and row v / (gridColumns+1), each
        // scaled by its cell size.
        for (int i = 0; i < mesh.length; i += 2) {
            mesh[i] = (i / 2) % (gridColumns + 1) * cellWidth;
            mesh[i + 1] = (i / 2) / (gridColumns + 1) * cellHeight;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupControls() {
        navBar = activity.findViewById(R.id.navBottomTools);
        cancelButton = activity.findViewById(R.id.cancelAction);
        saveButton = activity.findViewById(R.id.saveAction);
        strengthBar = activity.findViewById(R.id.seekBarAction2);

        circlePaint = new Paint();
        circlePaint.setStrokeWidth(3f);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.WHITE);

        linePaint = new Paint();
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setPathEffect(new DashPathEffect(new float[] { 15, 10 }, 0));

        workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Recycled at once so the no-copy state holds from the start for the release and seek bar
        // checks.
        backupBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        backupBitmap.recycle();
        canvas = new Canvas(workBitmap);

        ((TextView) activity.findViewById(R.id.name))
                .setText(activity.getResources().getString(R.string.face_smoothness));
        imageView.setOnTouchInterface(this);

        activity.undoButton.setOnClickListener(this);
        activity.redoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        activity.beforeActionLayout.setOnTouchListener((view, motionEvent) -> onPreviewTouch(view, motionEvent));


        strengthBar.setProgress(50);
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Restores the clean copy first so only the newest preview circle, centered on
                    // the bitmap, stays visible.
                    canvas.drawBitmap(backupBitmap, 0, 0, null);
                    // Progress 0, 50 and 100 give 3, 6 and 9 cell widths; 50 matches initGrid's
                    // default.
                    brushRadius = (int) ((cellWidth * 3) * (((float) progress / 50) + 1));
                    canvas.drawCircle(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, brushRadius, circlePaint);
                    imageView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A backup held by an ongoing stroke is reused; image touches stay off while the
                // bar is dragged.
                if (backupBitmap.isRecycled())
                    backupBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                imageView.setOnTouchInterface(null);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                canvas.drawBitmap(backupBitmap, 0, 0, null);
                // During a stroke the pending release still needs the backup, so it is kept and
                // the nav bar stays hidden.
                if (!touching) {
                    backupBitmap.recycle();
                    navBar.setVisibility(View.VISIBLE);
                }
                imageView.invalidate();
                imageView.setOnTouchInterface(MeshReshapeTool.this);
            }
        });
        strengthBar.setVisibility(View.VISIBLE);

        imageView.setImageBitmap(workBitmap);

        activity.backTopView.setOnClickListener(null);
        activity.saveButton.setOnClickListener(null);
        activity.topBar.setVisibility(View.GONE);
        activity.findViewById(R.id.horiList).setVisibility(View.GONE);
        activity.findViewById(R.id.saveOrCloseAction).setVisibility(View.VISIBLE);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Undo reverts the step at historyIndex, then steps back; redo steps forward, then
            // reapplies that step.
            case R.id.undoFunction:
                if (historyIndex > -1) {
                    WarpStep s = history.get(historyIndex);
                    replayWarp(s.minX, s.minY, s.maxX, s.maxY, s.displacement, -1);
                    historyIndex--;
                }
                break;
            case R.id.redoFunction:
                if (historyIndex + 1 < history.size()) {
                    WarpStep s = history.get(++historyIndex);
                    replayWarp(s.minX, s.minY, s.maxX, s.maxY, s.displacement, 1);
                }
                break;
            case R.id.cancelAction:
                resetEditor();
                break;
            case R.id.saveAction:
                saveEdits();
                break;
        }
    }
}
