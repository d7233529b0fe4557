/*
 * Lets the user reshape an image with two bulge distortions placed by draggable left and right
 * handles, whose strength and size come from two sliders. Half a second after onCreate, the image
 * from BitmapHolder is scaled to fit the container and shown in a GPUImageView. Tapping the image
 * shows an overlay; tapping the overlay sets a bulge at the left handle, then FilterTask captures
 * that result and adds a second bulge at the right handle. OK captures the rendered view into
 * BitmapHolder and returns RESULT_OK.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.melnerex.reshapeme.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import data.BitmapHolder;

import com.melnerex.reshapeme.ui.DragTouchListener;

import imaging.BulgeDistortionFilter;

public class HipsActivity extends AppCompatActivity {
    /**
     * Static. inputBitmap is the scaled image each run starts from; resultBitmap holds the capture
     * with the left bulge baked in.
     */
    public static Bitmap inputBitmap;
    public static Bitmap resultBitmap;
    ImageView backButton;
    ProgressDialog progressDialog;
    BulgeDistortionFilter hipsFilter;
    GPUImageView gpuImageView;
    int maxHeight;
    ImageView leftHandle;
    ImageView okButton;
    ImageView originalImageView;
    RelativeLayout pickPosLayout;
    SeekBar radiusSeekBar;
    RelativeLayout imageLayout;
    ImageView rightHandle;
    SeekBar scaleSeekBar;
    ImageView showOriginalButton;
    TextView titleView;
    RelativeLayout imageContainer;
    Typeface titleTypeface;
    int maxWidth;
    float centerX;
    float centerY;
    /**
     * Main-thread handler, used to delay image loading and the start of FilterTask.
     */
    Handler uiHandler = new Handler();
    /**
     * Matches radiusSeekBar's start value: (10 + 10) / 100 = 0.2 is what the slider gives.
     */
    float radius = 0.2f;
    /**
     * Matches scaleSeekBar's start value: (30 - 30) / 100 = 0.
     */
    float scale = 0f;

    private void onOkClicked(View v) {
        try {
            // If capture() throws, the exception is printed and the activity stays open with no
            // result set.
            BitmapHolder.bitmap = gpuImageView.capture();
            Intent intent = new Intent(getApplicationContext(), BodyActivity.class);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onShowOriginalTouch(View view, MotionEvent e) {
        // Any touch shows the original, and only ACTION_UP hides it, giving a press-and-hold
        // comparison. Returning true consumes the DOWN, so the UP is delivered here too.
        originalImageView.setVisibility(View.VISIBLE);
        if (e.getAction() == MotionEvent.ACTION_UP) {
            originalImageView.setVisibility(View.GONE);
        }
        return true;
    }

    private void startFilterTask() {
        new FilterTask().execute();
    }

    private void onPickPosClicked(View view) {
        // First of two passes: the left-handle bulge is set now, and 100 ms later FilterTask
        // captures the view and adds the right-handle bulge. The offsets are added to the handle's
        // top-left position.
        pickPosLayout.setVisibility(View.GONE);
        progressDialog.show();
        applyFilterAt(leftHandle.getX() + 60, leftHandle.getY() + 100);
        uiHandler.postDelayed(() -> startFilterTask(), 100);
    }

    private void showPickPos(View v) {
        pickPosLayout.setVisibility(View.VISIBLE);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void loadInputImage() {
        // Runs 500 ms after onCreate, so imageContainer has normally been laid out. Before layout
        // its width and height are 0, and Bitmap.createScaledBitmap rejects a zero size.
        inputBitmap = BitmapHolder.bitmap;
        maxHeight = imageContainer.getHeight();
        maxWidth = imageContainer.getWidth();
        inputBitmap = scaleToFit(inputBitmap);
        // imageLayout and the overlay get the bitmap's exact size, centered, so handle positions
        // in view pixels line up with the image.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(inputBitmap.getWidth(), inputBitmap.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageLayout.setLayoutParams(layoutParams);
        pickPosLayout.setLayoutParams(layoutParams);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        gpuImageView.setImage(inputBitmap);
        originalImageView.setImageBitmap(inputBitmap);
        // Integer division: a 1001-pixel-wide bitmap gives a centerX of 500.
        centerX = (inputBitmap.getWidth() / 2);
        centerY = (inputBitmap.getHeight() / 2);
        // Screens at least 1080 pixels wide get larger offsets. The left handle starts left of
        // center, the right one at center, and both sit above it.
        if (getResources().getDisplayMetrics().widthPixels >= 1080) {
            leftHandle.setX(centerX - 90);
            rightHandle.setX(centerX);
            leftHandle.setY(centerY - 75);
            rightHandle.setY(centerY - 75);
        } else {
            leftHandle.setX(centerX - 60);
            rightHandle.setX(centerX);
            leftHandle.setY(centerY - 50);
            rightHandle.setY(centerY - 50);
        }
        // With scale still 0 from the slider start, this first filter shows no visible bulge.
        applyFilterAt(centerX, centerY);
    }

    /**
     * Fits the bitmap into the container with its aspect ratio kept, using integer math. For
     * example, 2000x1000 into 1000x400 gives nh = 500 > 400, so the width becomes 1000*400/500 =
     * 800 and the result is 800x400. A 1000x2000 bitmap into 1000x1500 gives nw = 750, so
     * 750x1500. Square bitmaps take the first branch.
     */
    public Bitmap scaleToFit(Bitmap bitmap) {
        int maxWidth = this.maxWidth;
        int maxHeight = this.maxHeight;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w >= h) {
            int nh = (h * maxWidth / w);
            if (nh > maxHeight) {
                maxWidth = (maxWidth * maxHeight / nh);
            } else {
                maxHeight = nh;
            }
        } else {
            int nw = (w * maxHeight / h);
            if (nw > maxWidth) {
                maxHeight = (maxHeight * maxWidth / nw);
            } else {
                maxWidth = nw;
            }
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /**
     * applies the title layout.
     */
    public void applyTitleLayout() {
        titleView = findViewById(R.id.title);
        titleTypeface = ResourcesCompat.getFont(this, R.font.font1);
        titleView.setTypeface(titleTypeface);
        titleView.setLetterSpacing(0.1f);
        // Sizes scale from a 1080x1920 reference: on a 720x1280 screen, 75 becomes 75*720/1080 =
        // 50 wide and 75*1280/1920 = 50 high.
        RelativeLayout.LayoutParams btnLP = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels) * 75 / 1080, ((getResources().getDisplayMetrics().heightPixels) * 75) / 1920);
        btnLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        showOriginalButton.setLayoutParams(btnLP);
        // The handles sit in a FrameLayout, whose params DragTouchListener moves, one set each.
        leftHandle.setLayoutParams(new FrameLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels) * 79 / 1080, ((getResources().getDisplayMetrics().heightPixels) * 285) / 1920));
        rightHandle.setLayoutParams(new FrameLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels) * 79 / 1080, ((getResources().getDisplayMetrics().heightPixels) * 285) / 1920));
        // Turned 180 degrees, the right handle shows the left handle's image the other way round.
        rightHandle.setRotation(180);
    }

    public void applyFilterAt(float x, float y) {
        // Positions arrive in view pixels and are divided by the view size into fractions; for
        // example, x = 300 on a 600-wide view gives 0.5. A new filter is built on each call with
        // the current radius and scale.
        hipsFilter = new BulgeDistortionFilter(radius, scale, new PointF(x / gpuImageView.getWidth(), y / gpuImageView.getHeight()));
        hipsFilter.setAspectRatio(((float) inputBitmap.getWidth()) / inputBitmap.getHeight());
        gpuImageView.setFilter(hipsFilter);
        gpuImageView.requestRender();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hips);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gpuImageView = findViewById(R.id.gpu);
        scaleSeekBar = findViewById(R.id.scale);
        radiusSeekBar = findViewById(R.id.radius);
        imageContainer = findViewById(R.id.theImage);
        imageLayout = findViewById(R.id.relay);
        pickPosLayout = findViewById(R.id.pickpos);
        okButton = findViewById(R.id.ok);
        backButton = findViewById(R.id.back);
        originalImageView = findViewById(R.id.orgimg);
        showOriginalButton = findViewById(R.id.showorg);
        leftHandle = findViewById(R.id.leftpos);
        rightHandle = findViewById(R.id.rightpos);
        // Radius progress 0..30 maps to 0.10..0.40, and scale progress 0..60 maps to -0.30..0.30,
        // with 30 meaning 0. The start progress values match the field defaults.
        radiusSeekBar.setMax(30);
        radiusSeekBar.setProgress(10);
        scaleSeekBar.setMax(60);
        scaleSeekBar.setProgress(30);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");

        okButton.setOnClickListener((View v) -> onOkClicked(v));

        showOriginalButton.setOnTouchListener((View v, MotionEvent e) -> onShowOriginalTouch(v, e));
        leftHandle.setOnTouchListener(new DragTouchListener(leftHandle));
        rightHandle.setOnTouchListener(new DragTouchListener(rightHandle));

        pickPosLayout.setOnClickListener((View v) -> onPickPosClicked(v));
        gpuImageView.setOnClickListener((View v) -> showPickPos(v));
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                radius = (float) (progress + 10) / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider re-runs the overlay's click, which rebuilds both bulges
                // with the new value.
                pickPosLayout.performClick();
            }
        });

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scale = (float) (progress - 30) / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                pickPosLayout.performClick();
            }
        });

        backButton.setOnClickListener((View v) -> onBackClicked(v));
        // applyTitleLayout runs right away, while image loading waits 500 ms for layout.
        uiHandler.postDelayed(() -> loadInputImage(), 500);
        applyTitleLayout();
    }

    @SuppressLint("StaticFieldLeak")
    class FilterTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... args) {
            try {
                // If capture or setImage throws, the exception is printed and onPostExecute still
                // runs, since the method returns normally.
                resultBitmap = gpuImageView.capture();
                gpuImageView.setImage(resultBitmap);
                // Unlike the left pass, only a y offset is added here.
                applyFilterAt(rightHandle.getX(), rightHandle.getY() + 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String data) {
            progressDialog.dismiss();
            originalImageView.setVisibility(View.GONE);
            gpuImageView.setVisibility(View.VISIBLE);
            super.onPostExecute(data);
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
            gpuImageView.setImage(inputBitmap);
            originalImageView.setVisibility(View.VISIBLE);
            gpuImageView.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }
}
