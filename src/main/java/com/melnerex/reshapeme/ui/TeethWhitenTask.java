/*
 * Makes a whitened copy of a photo with a GPU colour lookup filter off the main thread, then hands
 * the original and the filtered copy to a BrushEditor wired to the teeth buttons. The constructor
 * shows the loading view and starts processing from a posted task, and the result returns through
 * the handler.
 */
package com.melnerex.reshapeme.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.FaceActivity;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class TeethWhitenTask implements FaceActivity.ActionListener {
    public Bitmap sourceBitmap, resultBitmap;
    public FaceActivity activity;
    public BrushEditor brushEditor;
    public Handler handler;
    public LinearLayout drawButtons, eraseButtons, actionButtons;
    public ScaledImg scaledImg;

    public TeethWhitenTask(Bitmap bitmap, FaceActivity activity, ScaledImg scaledImg) {
        // Bound to the constructing thread's looper, which later runs applyEffect.
        this.handler = new Handler();
        this.sourceBitmap = bitmap;
        this.activity = activity;
        this.scaledImg = scaledImg;

        drawButtons = activity.findViewById(R.id.teethDraw);
        eraseButtons = activity.findViewById(R.id.teethErase);
        actionButtons = activity.findViewById(R.id.teethAction);
        activity.loadingLayout.setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.name))
                .setText(activity.getResources().getString(R.string.whiten));
        activity.loadingLayout.post(new Runnable() {
            @Override
            public void run() {
                startProcessing();
            }
        });
    }

    private void applyEffect() {
        brushEditor = new BrushEditor(sourceBitmap, resultBitmap, activity, scaledImg, 220,
                drawButtons, eraseButtons, actionButtons);
    }

    private void processTeeth() {
        GPUImage gpu = new GPUImage(activity);
        gpu.setImage(resultBitmap);
        GPUImageTwoInputFilter gpuFilter = new GPUImageLookupFilter();
        // The teeth_filter drawable is the lookup table that remaps each pixel's colour.
        gpuFilter.setBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.teeth_filter));
        gpu.setFilter(gpuFilter);
        // Replaces the copy made in startProcessing with the filtered bitmap GPUImage returns.
        resultBitmap = gpu.getBitmapWithFilterApplied();
        // If the thread was interrupted, no BrushEditor is created.
        if (!Thread.currentThread().isInterrupted())
            handler.post(this::applyEffect);
    }

    @Override
    public void cancel() {
        // brushEditor stays null until processing posts it, so an early cancel leaves nothing to
        // discard.
        if (brushEditor != null)
            brushEditor.discard();
    }

    public void startProcessing() {
        // The filter reads this mutable ARGB copy, not the source bitmap.
        resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Thread(this::processTeeth).start();
    }
}
