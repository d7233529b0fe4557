/*
 * Lets the user narrow a vertical band of a photo. Two draggable thumbs set the band's left and
 * right edges (leftSplit, rightSplit). Tapping slim snapshots the shown photo, cuts it into left,
 * centre and right strips, and lays a blurred oval taken from the crop rectangle over it. The seek
 * bar then squeezes the centre strip narrower and moves the overlay to match, and apply captures
 * the composed layout into BitmapHolder.bitmap and finishes with RESULT_OK. The photo, the screen
 * size and the crop mode flag are shared with other screens through BitmapHolder's static fields.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ui.SingleFingerView;

import data.BitmapHolder;

@SuppressLint("ClickableViewAccessibility")
public class SlimActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * These are static, so they outlive any one instance. initViews and its pre-draw listener
     * reset the splits, cropLeft and cropRight. cropTop, cropWidth and cropHeight keep whatever
     * the last slim step left in them.
     */
    public static int leftThumbX = 0;
    public static int leftSplit = 150;
    public static int rightSplit = 180;
    public static int cropLeft = 50;
    public static int cropRight = 250;
    public static int cropTop = 0;
    public static int cropWidth = 0;
    public static int cropHeight = 0;
    /**
     * Full bounds of centerBitmap, used as the source rectangle whenever the seek bar redraws the
     * centre strip.
     */
    Rect centerRect;
    /**
     * The strip between the two splits, cut in the slim step. onProgressChanged reads it, and the
     * seek bar's layout only becomes visible in that same step.
     */
    Bitmap centerBitmap;
    /**
     * Crop region cut from the slim snapshot; it is the source for the blurred oval overlay.
     */
    Bitmap slimmedBitmap;
    int screenWidth;
    int screenHeight;
    ImageView imageView;
    ImageView photoView;
    ImageView faceView;
    ImageView backButton;
    ImageView closeButton;
    ImageView applyButton;
    Bitmap originalBitmap;
    /**
     * True from a successful slim tap until back is pressed; it decides whether back leaves slim
     * mode or the activity.
     */
    boolean inSlimMode;
    RelativeLayout captureLayout;
    RelativeLayout cropperLayout;
    RelativeLayout applyLayout;
    RelativeLayout seekbarLayout;
    LinearLayout editorLayout;
    RelativeLayout.LayoutParams cropperParams;
    DisplayMetrics displayMetrics;
    SeekBar seekBar;
    int rightMargin;
    /**
     * Pixels taken off the centre strip by the seek bar; apply trims half of it from the left of
     * the capture.
     */
    int slimOffset;
    /**
     * Stays -1 until the seek bar first reports a change.
     */
    int progress = -1;

    SingleFingerView fingerView;
    ImageView slimButton;
    int imageOffsetX;
    RelativeLayout rightThumb;
    RelativeLayout leftThumb;
    ImageView rightThumbHandle;
    ImageView leftThumbHandle;
    FrameLayout sliderLayout;
    TextView titleView;
    int maxThumbX;
    /**
     * Distance from the finger to the thumb's margins, captured at touch-down. Both thumbs share
     * it, so the thumb keeps the same spot under the finger during a drag.
     */
    public int dragOffsetX;
    public int dragOffsetY;
    ImageView centerView;

    /**
     * The touch listeners are built here so initViews can attach them; each one only forwards to
     * its thumb handler.
     */
    public SlimActivity() {
        leftTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onLeftThumbTouch(view, motionEvent);
            }
        };
        rightTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onRightThumbTouch(view, motionEvent);
            }
        };
    }

    /**
     * Draws a red oval with a 5 px blur onto a transparent bitmap of the same size, then draws the
     * source with SRC_IN, so photo pixels stay only where the oval has coverage and fade out along
     * its blurred rim. The red only supplies coverage; the photo replaces it.
     */
    private Bitmap toBlurredOval(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        MaskFilter filter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(filter);
        canvas.drawOval(rectF, paint);
        // The blur is removed before the bitmap is drawn, so only the mask edge is soft and the
        // photo itself stays sharp.
        paint.setMaskFilter(null);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return result;
    }

    /**
     * Moves the left thumb horizontally by raw screen X minus the offset from touch-down. Raw
     * coordinates are used because the view itself moves during the drag. A move is applied only
     * when the new margin is above 0 and more than 30 px left of cropLeft: with cropLeft 200,
     * margins 1 to 169 are accepted and anything else leaves the thumb where it was. Accepted
     * moves also update leftThumbX and leftSplit. Returning true keeps the rest of the gesture
     * coming to this view.
     */
    private boolean onLeftThumbTouch(View view, MotionEvent motionEvent) {
        int rawX = (int) motionEvent.getRawX();
        int rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                leftThumbHandle.setBackgroundResource(R.drawable.line);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                this.dragOffsetX = rawX - layoutParams.leftMargin;
                this.dragOffsetY = rawY - layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                int leftMargin = rawX - this.dragOffsetX;
                if (
                        leftMargin < (cropLeft-30) &&
                        leftMargin > 0
                        ) {
                    leftThumbX = leftMargin;
                    layoutParams.leftMargin = leftMargin;
                    leftSplit = leftMargin;
                    view.setLayoutParams(layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                leftThumbHandle.setBackgroundResource(R.drawable.line);
                break;
        }
        return true;
    }


    /**
     * First clamps the margin so the thumb plus 6 px stays inside photoView's width, then applies
     * it only if it is more than 20 px right of cropRight and below maxThumbX. For example, a
     * photo 900 px wide and a thumb 40 px wide clamp any margin over 854 down to 854. Accepted
     * moves set rightSplit, which becomes the right edge of the centre strip in the slim step.
     */
    private boolean onRightThumbTouch(View view, MotionEvent motionEvent) {
        int rawX = (int) motionEvent.getRawX();
        int rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rightThumbHandle.setBackgroundResource(R.drawable.line);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                dragOffsetX = rawX - layoutParams.leftMargin;
                dragOffsetY = rawY - layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                int leftMargin = rawX - dragOffsetX;
                int thumbWidth = rightThumb.getWidth()+6;
                if(leftMargin > (photoView.getWidth()-thumbWidth)){
                    leftMargin = photoView.getWidth()-(thumbWidth);
                }
                if (leftMargin > (cropRight-20) && leftMargin < maxThumbX) {
                    layoutParams.leftMargin = leftMargin;
                    rightSplit = leftMargin;
                    view.setLayoutParams(layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                rightThumbHandle.setBackgroundResource(R.drawable.line);
                break;
        }
        return true;
    }

    View.OnTouchListener leftTouchListener;
    View.OnTouchListener rightTouchListener;

    /**
     * Gives the slider overlay photoView's current size and centres it in its parent. This needs
     * photoView to be laid out already, which is why it is called after a delay.
     */
    private void centerSliderLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoView.getWidth(), photoView.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * A bitmap taller or wider than the screen size in BitmapHolder is scaled down, keeping its
     * aspect ratio, to fit the screen width and the screen height minus dim_80. A smaller bitmap
     * is mapped onto its own size and keeps its scale. For example, 2000x1000 into a 1080 px wide
     * screen scales by 0.54 to 1080x540, as long as the height limit is over 540.
     */
    public Bitmap fitToScreen(Bitmap mainBitmap) {
        Matrix bitmapMatrix = new Matrix();
        RectF source;
        RectF target;
        if (mainBitmap.getHeight() > BitmapHolder.height || mainBitmap.getWidth() > BitmapHolder.width) {
            source = new RectF(0.0f, 0.0f, (float) mainBitmap.getWidth(), (float) mainBitmap.getHeight());
            target = new RectF(0.0f, 0.0f, (float) BitmapHolder.width, (float) (BitmapHolder.height - getResources().getDimension(R.dimen.dim_80)));
        } else {
            source = new RectF(0.0f, 0.0f, (float) mainBitmap.getWidth(), (float) mainBitmap.getHeight());
            target = new RectF(0.0f, 0.0f, (float) mainBitmap.getWidth(), (float) mainBitmap.getHeight());
        }
        bitmapMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(mainBitmap, 0, 0, mainBitmap.getWidth(), mainBitmap.getHeight(), bitmapMatrix, true);
    }

    /**
     * Records the screen size and crop mode in BitmapHolder, binds the views and listeners, fits
     * BitmapHolder.bitmap to the screen and sizes the cropper around it, then places the thumbs
     * once photoView is measured. It must run after setContentView, because every lookup here
     * depends on the inflated layout.
     */
    public void initViews() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        BitmapHolder.width = screenWidth;
        BitmapHolder.height = screenHeight;
        BitmapHolder.cropMode = true;
        // Taken before fitToScreen replaces BitmapHolder.bitmap below, so imageOffsetX and
        // maxThumbX are measured on the unscaled photo.
        originalBitmap = BitmapHolder.bitmap;
        captureLayout = findViewById(R.id.rl_capture);
        seekbarLayout = findViewById(R.id.rlSeekbar);
        this.imageOffsetX = (this.screenWidth / 2) - (this.originalBitmap.getWidth() / 2);


        titleView = findViewById(R.id.screen_title);
        slimButton = findViewById(R.id.btnSlim);
        backButton = findViewById(R.id.btnBack);
        closeButton = findViewById(R.id.btnClose);
        applyButton = findViewById(R.id.btnApply);
        backButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        slimButton.setOnClickListener(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        this.maxThumbX = this.originalBitmap.getWidth() - (options.outWidth / 2);
        this.leftThumb = findViewById(R.id.thumbLeft);
        this.rightThumb = findViewById(R.id.thumbRight);
        this.leftThumbHandle = findViewById(R.id.thumbLeft11);
        this.rightThumbHandle = findViewById(R.id.thumbLeft21);
        this.fingerView = findViewById(R.id.tiv);

        this.leftThumb.setOnTouchListener(this.leftTouchListener);

        this.rightThumb.setOnTouchListener(this.rightTouchListener);

        // These first values come from the layout's margins; the pre-draw listener overwrites the
        // splits once photoView's width is known.
        leftThumbX = ((FrameLayout.LayoutParams) leftThumb.getLayoutParams()).leftMargin;
        leftSplit = leftThumbX;
        sliderLayout = findViewById(R.id.flSlider);

        // The crop window starts at the right thumb's layout margin and is cropWidth wide, which
        // is 0 until a slim step has clamped it.
        cropLeft = ((FrameLayout.LayoutParams) rightThumb.getLayoutParams()).leftMargin;
        cropRight = cropLeft + SlimActivity.cropWidth;

        this.imageView = findViewById(R.id.image);
        this.photoView = findViewById(R.id.imageView1);
        this.faceView = findViewById(R.id.imageViewFace);
        BitmapHolder.bitmap = fitToScreen(BitmapHolder.bitmap);
        this.cropperLayout = findViewById(R.id.rl_cropper);
        // For example, a 1080x1920 screen and a 1080x1600 bitmap give diffWidth 0, diffHeight 320
        // and pctChangeForHeight 16, because the integer division drops the remainder.
        int diffWidth = this.screenWidth - BitmapHolder.bitmap.getWidth();
        int diffHeight = this.screenHeight - BitmapHolder.bitmap.getHeight();
        int pctChangeForWidth = (diffWidth * 100) / screenWidth;
        int pctChangeForHeight = (diffHeight * 100) / screenHeight;
        // A portrait bitmap makes the cropper taller by the full height difference and wider by
        // that difference as a percentage; landscape swaps the roles. With the numbers above the
        // cropper becomes 1096x1920, and imageView is pushed 1920 px down.
        if (BitmapHolder.bitmap.getHeight() > BitmapHolder.bitmap.getWidth()) {

            this.cropperParams = (RelativeLayout.LayoutParams) this.cropperLayout.getLayoutParams();
            this.cropperParams.width = BitmapHolder.bitmap.getWidth() + pctChangeForHeight;
            this.cropperParams.height = BitmapHolder.bitmap.getHeight() + diffHeight;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
            params.setMargins(0, BitmapHolder.bitmap.getHeight() + diffHeight, 0, 0);
            this.imageView.setLayoutParams(params);
            this.cropperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.cropperLayout.setLayoutParams(this.cropperParams);
            this.photoView.setImageBitmap(BitmapHolder.bitmap);

            // Only the portrait branch centres the slider, after 500 ms so that photoView has been
            // laid out with its new bitmap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerSliderLayout();
                }
            }, 500);

        } else {
            this.cropperParams = (RelativeLayout.LayoutParams) this.cropperLayout.getLayoutParams();
            this.cropperParams.width = BitmapHolder.bitmap.getWidth() + diffWidth;
            this.cropperParams.height = BitmapHolder.bitmap.getHeight() + pctChangeForWidth;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
            params.setMargins(0, BitmapHolder.bitmap.getHeight() + pctChangeForWidth, 0, 0);
            this.imageView.setLayoutParams(params);
            this.cropperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.cropperLayout.setLayoutParams(this.cropperParams);
            this.photoView.setImageBitmap(BitmapHolder.bitmap);
        }
        this.applyLayout = findViewById(R.id.rlApply);
        this.editorLayout = findViewById(R.id.llEditor);

        this.seekBar = findViewById(R.id.seekBar1);

        this.seekBar.setOnSeekBarChangeListener(this);
        // The listener runs before the first draw, when photoView has a measured width. It removes
        // itself first so the thumbs are not reset on every frame, and returning true lets that
        // draw go ahead.
        ViewTreeObserver vto = photoView.getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver obs = photoView.getViewTreeObserver();
                obs.removeOnPreDrawListener(this);

                int w = photoView.getMeasuredWidth();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftThumb.getLayoutParams();

                // Start positions: left thumb at one third of the photo width, right thumb at one
                // half, e.g. width 900 gives 300 and 450. The splits start there too.
                params.leftMargin = leftThumbX = leftSplit = w/3;
                leftThumb.setLayoutParams(params);

                params = (FrameLayout.LayoutParams) rightThumb.getLayoutParams();

                params.leftMargin = rightSplit = w/2;
                rightThumb.setLayoutParams(params);

                return true;
            }
        };


        vto.addOnPreDrawListener(listener);
    }

    /**
     * In slim mode, back leaves slim mode instead of the activity: the seek bar goes to 0, the
     * strip editor, seek bar and overlay are hidden, and the photo, cropper and thumbs show again.
     * Otherwise the activity closes and crop mode is cleared.
     */
    @Override
    public void onBackPressed() {
        if (this.inSlimMode) {
            this.seekBar.setProgress(0);
            this.applyButton.setVisibility(View.GONE);
            this.applyButton.setAlpha(0.5f);
            this.titleView.setText(R.string.slim_action);
            this.inSlimMode = false;
            this.applyLayout.setVisibility(View.VISIBLE);
            this.backButton.setVisibility(View.VISIBLE);
            this.closeButton.setVisibility(View.GONE);
            this.cropperLayout.setVisibility(View.VISIBLE);
            this.sliderLayout.setVisibility(View.VISIBLE);
            this.photoView.setVisibility(View.VISIBLE);
            this.seekbarLayout.setVisibility(View.GONE);
            this.editorLayout.setVisibility(View.GONE);
            this.faceView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            BitmapHolder.cropMode = false;
        }
    }

    /**
     * Apply captures captureLayout as drawn, cuts slimOffset/2 px off its left edge to take up the
     * narrowing, fits the result to the screen, stores it in BitmapHolder.bitmap and finishes with
     * RESULT_OK. For example, slimOffset 15 trims 7 px.
     */
    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnApply:
                this.captureLayout.setDrawingCacheEnabled(true);
                Bitmap captureBitmap = this.captureLayout.getDrawingCache();
                int offsetX = slimOffset/2;
                BitmapHolder.bitmap = Bitmap.createBitmap(captureBitmap, offsetX, 0,  captureBitmap.getWidth()-(offsetX), captureBitmap.getHeight());
                this.captureLayout.setDrawingCacheEnabled(false);
                BitmapHolder.bitmap = fitToScreen(BitmapHolder.bitmap);
                BitmapHolder.cropMode = false;
                setResult(RESULT_OK);
                finish();
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnClose:
                onBackPressed();
                return;
            // Slim snapshots photoView as displayed, so the strips are cut in view pixels, the
            // same space as the thumb margins that set the splits.
            case R.id.btnSlim:
                this.photoView.setDrawingCacheEnabled(true);
                BitmapHolder.bitmap = Bitmap.createBitmap(this.photoView.getDrawingCache());
                this.photoView.setDrawingCacheEnabled(false);
                originalBitmap = BitmapHolder.bitmap;
                try {
                    this.applyButton.setVisibility(View.VISIBLE);
                    this.applyButton.setAlpha(1.0f);
                    this.applyLayout.setVisibility(View.GONE);
                    this.sliderLayout.setVisibility(View.GONE);
                    this.backButton.setVisibility(View.GONE);
                    this.closeButton.setVisibility(View.VISIBLE);
                    this.cropperLayout.setVisibility(View.GONE);
                    this.editorLayout.setVisibility(View.VISIBLE);
                    this.inSlimMode = true;
                    this.seekbarLayout.setVisibility(View.VISIBLE);

                    int leftX = leftSplit;
                    int rightX = rightSplit;
                    // Both splits are kept at least 1 so the left strip never has zero width. If
                    // rightX is not greater than leftX, or a strip runs past the snapshot,
                    // createBitmap throws and the catch below shows the error toast and leaves
                    // slim mode.
                    if(leftX < 1) leftX = 1;
                    if(rightX < 1) rightX = 1;

                    // For example, a 900 px wide snapshot with splits 300 and 450 gives a left
                    // strip over 0..300, a 150 px centre over 300..450 and a right strip over
                    // 450..900.
                    Bitmap leftStrip = Bitmap.createBitmap(originalBitmap, 0, 0, leftX, originalBitmap.getHeight());
                    this.centerBitmap = Bitmap.createBitmap(originalBitmap, leftX, 0, rightX-leftX, originalBitmap.getHeight());
                    this.centerRect = new Rect(0, 0, centerBitmap.getWidth(), centerBitmap.getHeight());

                    Bitmap rightStrip = Bitmap.createBitmap(originalBitmap, rightX, 0, originalBitmap.getWidth()-rightX, originalBitmap.getHeight());
                    // The centre strip goes into ivCenter, the view the seek bar later refills
                    // with the squeezed version.
                    this.centerView = findViewById(R.id.ivCenter);
                    ((ImageView) findViewById(R.id.ivTop)).setImageBitmap(leftStrip);
                    this.centerView.setImageBitmap(this.centerBitmap);
                    ((ImageView) findViewById(R.id.ivBottom)).setImageBitmap(rightStrip);


                    // The clamped values are written back to the static fields, so later seek bar
                    // updates and later openings of this screen see at least 1 for each.
                    cropLeft = Math.max(SlimActivity.cropLeft, 1);
                    cropRight = Math.max(SlimActivity.cropRight, 1);
                    cropTop = Math.max(SlimActivity.cropTop, 1);
                    cropWidth = Math.max(SlimActivity.cropWidth, 1);
                    cropHeight = Math.max(SlimActivity.cropHeight, 1);

                    // Cut from the snapshot, so the overlay shows the photo exactly as it looked
                    // at that spot.
                    this.slimmedBitmap = Bitmap.createBitmap(BitmapHolder.bitmap, cropLeft, cropTop, cropWidth, cropHeight);

                    // faceView is sized and placed to sit exactly over the crop region it was cut
                    // from.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cropWidth, cropHeight);
                    params.topMargin = cropTop;
                    params.leftMargin = cropLeft;
                    faceView.setVisibility(View.VISIBLE);

                    faceView.setLayoutParams(params);

                    Bitmap blurredOval = toBlurredOval(slimmedBitmap);

                    faceView.setImageBitmap(blurredOval);
                    return;
                } catch (Exception e) {
                    // Any failure while building the strips or the overlay turns into a toast
                    // followed by the same reset that back performs.
                    Toast.makeText(this, getResources().getString(R.string.dial_slim_error), Toast.LENGTH_LONG).show();
                    onBackPressed();
                    return;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_slim);
        initViews();
    }

    /**
     * Draws the whole centre strip into a narrower bitmap and moves the overlay left by half the
     * width lost, so it stays over the middle of the shrunken band. For example, a 150 px centre
     * at progress 60 gives slimOffset 15, a 135 px strip and an overlay margin of cropLeft minus
     * 7. It depends on centerBitmap and centerRect from the slim step.
     */
    @SuppressLint("SetTextI18n")
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.titleView.setText(progress + "%");

        // A quarter of the seek value in pixels is removed from the centre band, e.g. progress 60
        // narrows it by 15 px; at least 1 px of the band stays.
        slimOffset = Math.min(progress/4, centerBitmap.getWidth() - 1);
        RectF slimCropRect = new RectF(0, 0, centerBitmap.getWidth() - slimOffset, centerBitmap.getHeight());

        Bitmap slimBitmap = Bitmap.createBitmap((int) slimCropRect.right, (int) slimCropRect.bottom, Bitmap.Config.ARGB_8888);

        // Drawing the full source rectangle into the shorter one squeezes the strip sideways
        // instead of cropping it.
        new Canvas(slimBitmap).drawBitmap(this.centerBitmap, this.centerRect, slimCropRect, null);

        this.centerView.setImageBitmap(slimBitmap);
        int leftMargin = SlimActivity.cropLeft - (this.centerBitmap.getWidth() - slimBitmap.getWidth()) / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SlimActivity.cropWidth, SlimActivity.cropHeight);
        params.topMargin = SlimActivity.cropTop;
        params.leftMargin = leftMargin;
        this.faceView.setLayoutParams(params);
        params.leftMargin = leftMargin;
        params.rightMargin = this.rightMargin;
        this.progress = progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Puts the title back after a drag, which showed the percentage while it lasted.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.titleView.setText(R.string.slim_action);
    }
}
