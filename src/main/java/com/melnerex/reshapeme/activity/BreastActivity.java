/*
 * Lets the user place two draggable markers on the image and apply a bulge distortion around each,
 * with seek bars for radius and strength. After a delayed setup scales the shared bitmap to the
 * container, a tap on the GPU view shows an overlay. Tapping that overlay, or releasing either
 * seek bar, renders a bulge at the first marker, captures the result and renders a second bulge at
 * the second marker on top of it. Every run starts again from the unedited scaled sourceBitmap, so
 * adjustments replace earlier ones rather than stacking.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import widget.DraggableHandle;

import imaging.BulgeDistortionFilter;

public class BreastActivity extends AppCompatActivity {
    GPUImageView gpuImageView;
    FrameLayout handleContainer;
    RelativeLayout imageLayout;
    RelativeLayout imageContainer;
    RelativeLayout pickPositionLayout;
    ImageView originalImageView;

    ImageView showOriginalButton;
    ImageView backButton;
    ImageView okButton;
    TextView titleView;

    SeekBar scaleSeekBar;
    SeekBar radiusSeekBar;
    Handler handler = new Handler();

    Typeface titleFont;

    int viewHeight;
    int viewWidth;

    @SuppressLint("StaticFieldLeak")
    class FilterTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... strings) {
            try {
                filteredBitmap = gpuImageView.capture();
                gpuImageView.setImage(filteredBitmap);
                applyFilter(secondHandle.getPosX(), secondHandle.getPosY());
            } catch (Exception ex) {}
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            progressDialog.dismiss();
            originalImageView.setVisibility(View.GONE);
            gpuImageView.setVisibility(View.VISIBLE);
            super.onPostExecute(s);
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
            gpuImageView.setImage(sourceBitmap);
            originalImageView.setVisibility(View.VISIBLE);
            gpuImageView.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }

    /**
     * If capture throws, nothing is stored and the activity stays open without a result. The
     * Intent only carries RESULT_OK back; BodyActivity reads the image from BitmapHolder.bitmap.
     */
    private void saveAndReturn(View view) {
        try {
            BitmapHolder.bitmap = gpuImageView.capture();
            setResult(RESULT_OK, new Intent(getApplicationContext(), BodyActivity.class));
            finish();
        } catch (Exception ex) {}
    }

    /**
     * Shows the unfiltered image on every touch event and hides it on ACTION_UP; returning true
     * consumes the gesture, so the later events, ACTION_UP included, reach this listener.
     */
    private boolean showOriginalWhileTouched(View view, MotionEvent event) {
        originalImageView.setVisibility(View.VISIBLE);
        if(event.getAction() == MotionEvent.ACTION_UP)
            originalImageView.setVisibility(View.GONE);
        return true;
    }

    private void runFilterTask() {
        new FilterTask().execute();
    }

    /**
     * The render requested here at the first marker is what FilterTask later captures, so the task
     * is posted 100 ms later rather than started at once.
     */
    private void onPickPosition(View view) {
        pickPositionLayout.setVisibility(View.GONE);
        progressDialog.show();
        applyFilter(firstHandle.getPosX(), firstHandle.getPosY());
        handler.postDelayed(() -> runFilterTask(), 100);
    }

    private void showPickPositionLayer(final View view) {
        pickPositionLayout.setVisibility(View.VISIBLE);
    }

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Runs from the 500 ms post in onCreate because it reads the container size that scaleToFit
     * needs. The image and overlay layers are both sized to the scaled bitmap and centred. The
     * first filter sits at the image centre with the starting distortionScale of 0.
     */
    private void setupImage() {
        sourceBitmap = BitmapHolder.bitmap;
        viewHeight = imageContainer.getHeight();
        viewWidth = imageContainer.getWidth();
        sourceBitmap = scaleToFit(sourceBitmap);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageLayout.setLayoutParams(layoutParams);
        pickPositionLayout.setLayoutParams(layoutParams);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        gpuImageView.setImage(sourceBitmap);
        originalImageView.setImageBitmap(sourceBitmap);
        centerX = sourceBitmap.getWidth()/2;
        centerY = sourceBitmap.getHeight()/2;
        applyFilter(centerX, centerY);
        setupHandles();
    }

    /**
     * Both markers use the same drawable and fill the whole frame. Screens at least 1080 pixels
     * wide get positions 1.5 times those for narrower screens: 90×1.5 = 135, 250×1.5 = 375,
     * 130×1.5 = 195.
     */
    public void setupHandles() {
        firstHandle = new DraggableHandle(this);
        firstHandle.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.breast_tool));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        handleContainer.addView(firstHandle, layoutParams);

        secondHandle = new DraggableHandle(this);
        secondHandle.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.breast_tool));
        handleContainer.addView(secondHandle, layoutParams);
        if (getResources().getDisplayMetrics().widthPixels >= 1080) {
            firstHandle.setScaleAndPosition(0.4f, 135f, 195);
            secondHandle.setScaleAndPosition(0.4f, 375f, 195);
        } else {
            firstHandle.setScaleAndPosition(0.4f, 90f, 130);
            secondHandle.setScaleAndPosition(0.4f, 250f, 130);
        }
    }

    /**
     * Same fit-inside logic as BodyActivity.scaleToFit, but the bounds come from viewWidth and
     * viewHeight, which must be set first, as setupImage does. A 1000×3000 bitmap in 1080×1440
     * returns 480×1440.
     */
    public Bitmap scaleToFit(Bitmap bitmap) {
        int cW = viewWidth;
        int cH = viewHeight;
        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        int imgW, imgH;
        if(bmW >= bmH) {
            imgW = cW;
            imgH = bmH * cW / bmW;
            if(imgH > cH) {
                imgW = imgW * cH / imgH;
                imgH = cH;
            }
        } else {
            imgH = cH;
            imgW = bmW * cH / bmH;
            if(imgW > cW) {
                imgH = imgH * cW / imgW;
                imgW = cW;
            }
        }
        return Bitmap.createScaledBitmap(bitmap, imgW, imgH, true);
    }

    /**
     * Static, so every instance of this screen shares them; sourceBitmap stays the unedited scaled
     * image that each render starts from.
     */
    public static Bitmap sourceBitmap;
    public static Bitmap filteredBitmap;

    ProgressDialog progressDialog;

    DraggableHandle firstHandle;
    DraggableHandle secondHandle;

    float centerX;
    float centerY;
    /**
     * Starts at 0.15 even though the radius bar starts at 0, because setProgress runs before the
     * listener is attached; the first radius change sets it to progress/1000.
     */
    float brushRadius = 0.15f;
    /**
     * Ranges from 0 to 0.30: the scale bar's progress, whose maximum is 30, divided by 100.
     */
    float distortionScale = 0.0f;

    BulgeDistortionFilter filter;

    public void setupTitle() {
        titleView = (TextView) findViewById(R.id.title);
        titleFont = ResourcesCompat.getFont(this, R.font.font1);
        titleView.setTypeface(titleFont);
        titleView.setLetterSpacing(0.1f);

        // Sizes the show-original button from a 75-pixel reference on a 1080×1920 screen, scaling
        // width and height separately; a 720×1280 screen gives 720*75/1080 = 50 by 1280*75/1920 =
        // 50.
        int w = (getResources().getDisplayMetrics().widthPixels * 75) / 1080;
        int h = (getResources().getDisplayMetrics().heightPixels * 75) / 1920;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        showOriginalButton.setLayoutParams(params);
    }

    public void applyFilter(float x, float y) {
        // Turns view-pixel coordinates into the 0-to-1 range used for the filter centre: a point
        // at (270, 360) in a 540×720 view becomes (0.5, 0.5). Each call replaces the previous
        // filter, so only one bulge is live at a time.
        filter = new BulgeDistortionFilter(brushRadius, distortionScale, new PointF(x /gpuImageView.getWidth(), y /gpuImageView.getHeight()));
        // The ratio is width over height of the scaled bitmap, for example 480/1440 ≈ 0.333 for a
        // portrait image.
        filter.setAspectRatio((float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight());
        gpuImageView.setFilter(filter);
        gpuImageView.requestRender();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breast);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        gpuImageView = (GPUImageView) findViewById(R.id.gpu);
        handleContainer = (FrameLayout) findViewById(R.id.frame);
        scaleSeekBar = (SeekBar) findViewById(R.id.scale);
        radiusSeekBar = (SeekBar) findViewById(R.id.radius);
        imageContainer = (RelativeLayout) findViewById(R.id.theImage);
        imageLayout = (RelativeLayout) findViewById(R.id.relay);
        pickPositionLayout = (RelativeLayout) findViewById(R.id.pickpos);
        okButton = (ImageView) findViewById(R.id.ok);
        originalImageView = (ImageView) findViewById(R.id.orgimg);
        showOriginalButton = (ImageView) findViewById(R.id.showorg);
        backButton = (ImageView) findViewById(R.id.back);

        // A maximum of 150 maps brushRadius to the range 0 to 0.15.
        radiusSeekBar.setMax(150);
        radiusSeekBar.setProgress(0);
        scaleSeekBar.setMax(30);
        scaleSeekBar.setProgress(0);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");

        okButton.setOnClickListener(this::saveAndReturn);
        showOriginalButton.setOnTouchListener(this::showOriginalWhileTouched);
        pickPositionLayout.setOnClickListener(this::onPickPosition);
        // Tapping the image only reveals the overlay; the filter runs when the overlay itself is
        // tapped.
        gpuImageView.setOnClickListener(this::showPickPositionLayer);

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brushRadius = ((float) progress) / 1000;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing either bar re-renders both bulges through onPickPosition, using the values
            // set while dragging.
            public void onStopTrackingTouch(SeekBar seekBar) {
                pickPositionLayout.performClick();
            }
        });

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                distortionScale = ((float) progress) / 100;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                pickPositionLayout.performClick();
            }
        });

        backButton.setOnClickListener(this::goBack);

        // setupTitle can run now because it reads display metrics, not view sizes.
        handler.postDelayed(() -> setupImage(), 500);

        setupTitle();
    }

}
