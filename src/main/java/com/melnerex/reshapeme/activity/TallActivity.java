/*
 * Shows a bitmap handed over through BitmapHolder in two CustomTallView instances, one edited and
 * one kept as the untouched original, and lets the user stretch the edited one vertically with a
 * seek bar. On the first layout pass the bitmap is pushed into both views and the stretch button
 * is clicked in code, which opens the scale controls and resets the stretch to neutral. Seek bar
 * progress becomes a stretch factor on the edited view, and holding the show-original button swaps
 * which view is visible. Saving writes the final bitmap back to BitmapHolder, sets a static flag
 * and returns RESULT_OK to the caller.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ui.CustomTallView;

import data.BitmapHolder;

import editor.BitmapCache;
import editor.StretchGrid;
import data.PrefsHelper;

public class TallActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so it outlives this instance; only saveAndFinish sets it to true, and nothing in
     * this class resets it.
     */
    public static boolean isSaved = false;
    /**
     * Tells onGlobalLayout whether this is its first call, which uses the bitmap from BitmapHolder
     * rather than the cache.
     */
    private boolean firstLayout = true;
    public CustomTallView originalView;
    ImageView stretchButton;
    public LinearLayout bottomBar;
    public SeekBar verticalSeekBar;
    public LinearLayout scaleRangeLayout;
    ImageView backButton;
    ImageView showOriginalButton;
    ImageView saveButton;
    public ImageView commandButton;
    public CustomTallView tallView;
    TextView headerText;
    private Bitmap bitmap;
    Typeface typeface;

    /**
     * Stretch button handler. When the "stretch" preference is set, it only forces vertical mode
     * and clears the preference, leaving the panels as they are. Otherwise it opens the vertical
     * scale panel, hides the command button and bottom bar, outlines the edit area, resets the
     * seek bar to neutral and restores the unstretched image.
     */
    private void toggleStretch(View view) {
        if (PrefsHelper.getBoolean(this.getApplicationContext(), "stretch")) {
            this.tallView.setStretchType(StretchGrid.VERTICAL);
            PrefsHelper.putBoolean(this.getApplicationContext(), "stretch", false);
            return;
        }
        this.commandButton.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.GONE);
        this.scaleRangeLayout.setVisibility(View.VISIBLE);
        this.saveButton.setVisibility(View.VISIBLE);
        this.showOriginalButton.setVisibility(View.VISIBLE);
        this.tallView.setShowOutline(true);

        resetSeekBar(this.verticalSeekBar);
        this.tallView.setStretchType(StretchGrid.VERTICAL);
        this.tallView.restoreOriginal();
    }

    /**
     * Command button handler: hides itself, removes the outline and clears the "verticle_seeekar"
     * preference if it was set.
     */
    private void resetVerticalMode(View view) {
        this.commandButton.setVisibility(View.GONE);
        this.tallView.setShowOutline(false);
        if (PrefsHelper.getBoolean(this.getApplicationContext(), "verticle_seeekar")) {
            PrefsHelper.putBoolean(this.getApplicationContext(), "verticle_seeekar", false);
        }
    }

    /**
     * The result intent carries no extras, so the stretched image reaches the caller only through
     * the static BitmapHolder.
     */
    private void saveAndFinish(View view) {
        isSaved = true;
        BitmapHolder.bitmap = this.tallView.getFinalBitmap();
        setResult(RESULT_OK, new Intent(this.getApplicationContext(), BodyActivity.class));
        finish();
        // finish() only schedules teardown, so the view still exists here for its drawing cache to
        // be released.
        this.tallView.destroyDrawingCache();
    }

    private boolean showOriginalOnTouch(View view, MotionEvent motionEvent) {
        this.originalView.setVisibility(View.VISIBLE);
        this.tallView.setVisibility(View.INVISIBLE);
        // Every action other than ACTION_UP, including down and move, keeps
        // the original visible, so it shows only while the finger is held down.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.originalView.setVisibility(View.INVISIBLE);
            this.tallView.setVisibility(View.VISIBLE);
        }
        // Returning true consumes the down event, which keeps the later move and up events coming
        // to this listener.
        return true;
    }

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * The listener is detached first so that setProgress does not fire onProgressChanged, and
     * resetting applies no stretch of its own. Progress 25 of 50 is the midpoint: 25 + 75 = 100, a
     * factor of 1.0. For seek bars with other ids, the only effect is that this activity is
     * attached again as listener.
     */
    @SuppressLint({"NonConstantResourceId"})
    public void resetSeekBar(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(null);
        if (R.id.scale_verticle_range_bar == seekBar.getId()) {
            this.verticalSeekBar.setMax(50);
            seekBar.setProgress(25);
        }
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sizes are scaled from a 1080 x 1920 reference screen, multiplying before dividing so integer
     * division loses less. On a 1440 x 2560 screen the show-original button becomes 75 * 1440 /
     * 1080 = 100 by 75 * 2560 / 1920 = 100 pixels.
     */
    public void applyLayout() {
        this.headerText = (TextView) this.findViewById(R.id.textHeader);
        this.typeface = ResourcesCompat.getFont(this, R.font.font1);
        this.headerText.setTypeface(this.typeface);
        this.headerText.setLetterSpacing(0.1f);
        RelativeLayout.LayoutParams showOriginalParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 75 / 1080, getResources().getDisplayMetrics().heightPixels * 75 / 1920);
        showOriginalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.showOriginalButton.setLayoutParams(showOriginalParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 530 / 1080, getResources().getDisplayMetrics().heightPixels * 130 / 1920);
        this.stretchButton.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tall);
        this.commandButton = (ImageView) this.findViewById(R.id.imageView_command);
        this.scaleRangeLayout = (LinearLayout) this.findViewById(R.id.layout_vericle_scalerange);
        this.verticalSeekBar = (SeekBar) this.findViewById(R.id.scale_verticle_range_bar);
        this.bottomBar = (LinearLayout) this.findViewById(R.id.bottombar);
        this.tallView = (CustomTallView) this.findViewById(R.id.custom_view);
        this.originalView = (CustomTallView) this.findViewById(R.id.custom_view2);
        this.saveButton = (ImageView) this.findViewById(R.id.imageView_Save);
        this.backButton = (ImageView) this.findViewById(R.id.imageView_back);
        this.showOriginalButton = (ImageView) this.findViewById(R.id.showorg);
        this.stretchButton = (ImageView) this.findViewById(R.id.imageView_Stretch);
        // Both views register, so the first layout pass runs onGlobalLayout twice. Each run reloads
        // the bitmap, clicks the stretch button again and removes one registration, so later
        // layouts keep the user's stretch.
        this.tallView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.originalView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Keeps a reference to the handed-over bitmap for the first onGlobalLayout run.
        this.bitmap = BitmapHolder.bitmap;
        // This gives the same starting state as resetSeekBar: midpoint 25 of 50, a neutral factor
        // of 1.0. The listener is attached after the progress is set, so this first value applies
        // no stretch.
        this.verticalSeekBar.setMax(50);
        this.verticalSeekBar.setProgress(25);
        this.verticalSeekBar.setOnSeekBarChangeListener(this);
        this.originalView.setShowOutline(false);
        this.stretchButton.setOnClickListener(view -> toggleStretch(view));
        this.commandButton.setOnClickListener(view -> resetVerticalMode(view));
        this.saveButton.setOnClickListener(view -> saveAndFinish(view));
        this.showOriginalButton.setOnTouchListener((view, motionEvent) -> showOriginalOnTouch(view, motionEvent));
        this.backButton.setOnClickListener(view -> goBack(view));
        applyLayout();
    }

    @Override
    public void onDestroy() {
        // Clears the shared cache, including the "original" entry that onGlobalLayout may read,
        // and recycles the bitmap this activity last held; System.gc is only a hint to reclaim
        // that memory.
        BitmapCache.getInstance().clear();
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // The first run uses the bitmap taken from BitmapHolder in onCreate. The second takes
        // "original" from BitmapCache instead, which may be null if nothing was cached.
        if (this.firstLayout) {
            this.firstLayout = false;
        } else {
            this.bitmap = BitmapCache.getInstance().get("original");
        }
        this.tallView.setBitmap(this.bitmap);
        this.originalView.setBitmap(this.bitmap);
        // The click goes through toggleStretch, so unless the "stretch" preference is set, each
        // run opens the scale panel and restores the unstretched image.
        this.stretchButton.callOnClick();
        this.tallView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    @SuppressLint({"NonConstantResourceId"})
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0..50 maps to a stretch factor of 0.75..1.25
        int progressValue = progress + 75;

        // Example: progress 10 gives 85 / 100 = 0.85, and progress 50 gives 125 / 100 = 1.25.
        if (R.id.scale_verticle_range_bar == seekBar.getId()) {
            float verticalStretch = ((float) progressValue) / 100.0f;
            if (verticalStretch > 0.0f && verticalStretch < 2.0f) {
                this.tallView.setStretchFactor(verticalStretch);
            }
        }
    }

    /**
     * Required by OnSeekBarChangeListener; only progress changes matter in this activity.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
