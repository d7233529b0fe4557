/*
 * Builds a sharpened copy of the photo and opens a brush editor over it. The constructor shows the
 * loading layout and posts startProcessing to the message queue. startProcessing makes a mutable
 * copy of the source and runs processImage on a new thread, which blurs the source and blends the
 * two into that copy. If that thread was not interrupted, the handler posts initEditor back to the
 * thread that built the tool. There a BrushEditor gets the source as its base and the filtered
 * copy as the image to brush in.
 */
package com.melnerex.reshapeme.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.FaceActivity;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Runs the bright-eyes filter on a background thread, then hands the source and the filtered
 * result to a BrushEditor so the user can paint it in.
 */
public class BrightEyesTool implements FaceActivity.ActionListener{
    public Bitmap sourceBitmap;
    public Bitmap processedBitmap;
    public FaceActivity activity;
    public BrushEditor brushEditor;
    public LinearLayout drawLayout;
    public LinearLayout eraseLayout;
    public LinearLayout actionLayout;
    public ScaledImg scaledImage;
    /**
     * Bound to the looper of the thread that constructs the tool, so initEditor posted from the
     * worker runs on that thread.
     */
    private final Handler handler = new Handler();

    public BrightEyesTool(Bitmap sourceBitmap, FaceActivity activity, ScaledImg scaledImage){
        this.sourceBitmap = sourceBitmap;
        this.activity = activity;
        this.scaledImage = scaledImage;
        this.drawLayout = activity.findViewById(R.id.eyesDraw);
        this.eraseLayout = activity.findViewById(R.id.eyesErase);
        this.actionLayout = activity.findViewById(R.id.eyesAction);

        this.activity.loadingLayout.setVisibility(View.VISIBLE);
        TextView name = activity.findViewById(R.id.name);
        name.setText(this.activity.getResources().getString(R.string.bright_eyes));

        // Deferred to the message queue, so startProcessing runs only after the constructor has
        // returned.
        this.activity.loadingLayout.post(new Runnable() {
            @Override
            public void run() {
                startProcessing();
            }
        });
    }

    private void initEditor() {
        // 220 is the stroke layer's alpha at full seek bar; the editor scales it, so 50% gives
        // round(220 * 0.5) = 110.
        brushEditor = new BrushEditor(this.sourceBitmap, this.processedBitmap, this.activity, this.scaledImage, 220,  this.drawLayout,
                this.eraseLayout, this.actionLayout);
    }

    @Override
    public void cancel() {
        // Null until processing finishes and initEditor runs, so a cancel before then does nothing
        // here.
        if (this.brushEditor != null) {
            this.brushEditor.discard();
        }
    }

    public void startProcessing() {
        // A mutable ARGB_8888 copy of the same size gives matToBitmap in processImage a target it
        // can write into.
        this.processedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                processImage();
            }
        }).start();
    }

    public void processImage() {
        Mat originalMat = new Mat();
        Mat blurredMat = new Mat();
        Utils.bitmapToMat(this.sourceBitmap, originalMat);
        // A 15x15 kernel with sigma 10 gives the soft version that the next step subtracts.
        Imgproc.GaussianBlur(originalMat, blurredMat, new Size(15, 15), 10);
        // Weights 2.5 and -1.5 sum to 1, so areas where both Mats match keep their value. If a
        // pixel is 100 in the original and 90 in blurredMat, it becomes 2.5*100 - 1.5*90 = 115, so
        // differences are pushed further out.
        Core.addWeighted(originalMat, 2.5, blurredMat, -1.5, 0, originalMat);
        // Overwrites the copy made in startProcessing; sourceBitmap is left as it was and becomes
        // the editor's base.
        Utils.matToBitmap(originalMat, this.processedBitmap);
        // Frees the native buffers held by both Mats.
        originalMat.release();
        blurredMat.release();
        // The editor is built only when this worker thread was not interrupted.
        if (!Thread.currentThread().isInterrupted()) {
            handler.post(() -> initEditor());
        }
    }
}
