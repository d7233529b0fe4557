/*
 * Makes an edge-preserving smoothed copy of a photo off the main thread, then hands the original
 * and that copy to a BrushEditor wired to the smoothing buttons. The constructor shows the loading
 * view and starts processing from a posted task, and the finished result comes back through the
 * handler.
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
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SmoothEffectTask implements FaceActivity.ActionListener {
    public Bitmap sourceBitmap, resultBitmap;
    public FaceActivity activity;
    public BrushEditor brushEditor;
    public Handler handler;
    public LinearLayout drawButtons, eraseButtons, actionButtons;
    public ScaledImg scaledImg;

    public SmoothEffectTask(Bitmap bitmap, FaceActivity activity, ScaledImg scaledImg) {
        // Bound to the constructing thread's looper, which later runs applyEffect.
        this.handler = new Handler();
        this.sourceBitmap = bitmap;
        this.activity = activity;
        this.scaledImg = scaledImg;

        drawButtons = activity.findViewById(R.id.smoothDraw);
        eraseButtons = activity.findViewById(R.id.smoothErase);
        actionButtons = activity.findViewById(R.id.smoothAction);
        activity.loadingLayout.setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.name))
                .setText(activity.getResources().getString(R.string.smooth));
        // Posting defers processing until after the current UI work, with the loading view already
        // set visible.
        activity.loadingLayout.post(new Runnable() {
            @Override
            public void run() {
                startProcessing();
            }
        });
    }

    private void applyEffect() {
        brushEditor = new BrushEditor(sourceBitmap, resultBitmap, activity, scaledImg, 255,
                drawButtons, eraseButtons, actionButtons);
    }

    private void processSmooth() {
        Mat m = new Mat();
        Utils.bitmapToMat(sourceBitmap, m);
        // the colour conversions drop and restore the alpha channel
        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2RGB);
        Mat smoothed = m.clone();
        // Bilateral filter over a 15-pixel neighbourhood with colour and space sigmas of 50
        // smooths flat areas while keeping edges; it takes 8-bit input of one or three channels,
        // hence the conversion.
        Imgproc.bilateralFilter(m, smoothed, 15, 50, 50);
        Imgproc.cvtColor(smoothed, smoothed, Imgproc.COLOR_RGB2RGBA);
        Utils.matToBitmap(smoothed, resultBitmap);
        // Mats hold native memory, so both are released explicitly here.
        m.release();
        smoothed.release();
        // An interrupted thread skips the hand-off, so no BrushEditor is created.
        if (!Thread.currentThread().isInterrupted())
            handler.post(this::applyEffect);
    }

    @Override
    public void cancel() {
        // brushEditor stays null until processing posts it, so a cancel before then does nothing here.
        if (brushEditor != null)
            brushEditor.discard();
    }

    public void startProcessing() {
        // Destination for matToBitmap, which needs a bitmap of the Mat's size.
        resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Thread(this::processSmooth).start();
    }
}
