/*
 * Shows the current shared image, sends it through separate editing screens, and saves what is
 * displayed. The picture travels in the static BitmapHolder.bitmap: each editor is started for a
 * result with one shared request code, and on RESULT_OK this screen reads the edited bitmap back
 * from that field, rescales it to the container and shows it again. Saving grabs the image view's
 * pixels, so the file has the on-screen size. It proceeds only when the application's quota check
 * allows; otherwise the purchase screen opens.
 */
package com.melnerex.reshapeme.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;

import data.BitmapHolder;

import imaging.BitmapSaver;

public class BodyActivity extends Activity {

    ImageView originalImage;
    ImageView breastButton;
    ImageView saveButton;
    ImageView backButton;
    ImageView hipsButton;
    ImageView tallerButton;
    ImageView slimButton;
    ImageView tattooButton;

    TextView titleView;
    RelativeLayout imageContainer;

    Typeface titleFont;

    Handler handler = new Handler();
    /**
     * One code serves all five editors, so onActivityResult cannot tell which one returned and
     * treats them all alike.
     */
    int requestCode = 6969;

    String savedPath;

    /**
     * Replaces the shared bitmap with its scaled copy, then sizes the image view to exactly that
     * bitmap and centres it, so view pixels and bitmap pixels match one to one.
     */
    private void loadScaledImage() {
        BitmapHolder.bitmap = scaleToFit(BitmapHolder.bitmap, imageContainer);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(BitmapHolder.bitmap.getWidth(), BitmapHolder.bitmap.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        originalImage.setLayoutParams(layoutParams);
        originalImage.setImageBitmap(BitmapHolder.bitmap);
    }

    private void openHipsActivity(View view) {
        startActivityForResult(new Intent(getApplicationContext(), HipsActivity.class), this.requestCode);
    }

    private void openBreastActivity(View view) {
        startActivityForResult(new Intent(getApplicationContext(), BreastActivity.class), this.requestCode);
    }

    private void openTallerActivity(View view) {
        startActivityForResult(new Intent(getApplicationContext(), TallActivity.class), this.requestCode);
    }

    private void openSlimActivity(View view) {
        startActivityForResult(new Intent(getApplicationContext(), SlimActivity.class), this.requestCode);
    }

    private void openTattooActivity(View view) { startActivityForResult(new Intent(getApplicationContext(), TattooActivity.class), this.requestCode); }

    /**
     * canUseFunction counts this attempt before the save runs, so a failed save still uses up one
     * of the limited calls.
     */
    private void saveImage(View view) {
        ReshapeMe app = (ReshapeMe) getApplicationContext();
        if (app.canUseFunction()) {
            if (saveBitmap()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_save_success) + " " + getResources().getString(R.string.photoFolder), Toast.LENGTH_SHORT).show();
                Intent fileIntent = new Intent(this, FileActivity.class);
                fileIntent.putExtra("path", savedPath);
                // The file screen gets the saved path, and this screen finishes, so going back
                // from there does not return here.
                startActivity(fileIntent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_save_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.iap_limit), Toast.LENGTH_SHORT).show();
            Intent iapIntent = new Intent(this, IAPActivity.class);
            iapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(iapIntent);
        }
    }

    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Fits the bitmap inside the container, keeping its aspect ratio, with integer division. A
     * 2000×1000 bitmap in a 1080×500 container first gets width 1080 and height 1000*1080/2000 =
     * 540. That exceeds 500, so the width becomes 1080*500/540 = 1000 and the height 500. A
     * portrait 1000×3000 bitmap in 1080×1440 becomes 480×1440. The container must already have a
     * non-zero laid-out size.
     */
    public Bitmap scaleToFit(Bitmap bitmap, View container) {
        int cW = container.getWidth();
        int cH = container.getHeight();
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

    public Bitmap captureView() {
        // The cache is built and turned into a new bitmap before it is destroyed, so the result is
        // what the view draws at its laid-out size, not the full-resolution source.
        originalImage.postInvalidate();
        originalImage.setDrawingCacheEnabled(true);
        originalImage.buildDrawingCache();
        Bitmap bm = Bitmap.createBitmap(originalImage.getDrawingCache());
        originalImage.destroyDrawingCache();
        return bm;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request, or from a cancelled editor, are ignored and the shown
        // image stays unchanged; the edited picture comes from BitmapHolder.bitmap, not from data.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            BitmapHolder.bitmap = scaleToFit(BitmapHolder.bitmap, imageContainer);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(BitmapHolder.bitmap.getWidth(), BitmapHolder.bitmap.getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            originalImage.setLayoutParams(layoutParams);
            originalImage.setImageBitmap(BitmapHolder.bitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_body);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        titleFont = ResourcesCompat.getFont(this, R.font.font1);

        originalImage = findViewById(R.id.original_image);
        saveButton = findViewById(R.id.saveTop);
        backButton = findViewById(R.id.backTop);
        breastButton = findViewById(R.id.btn_breast);
        hipsButton = findViewById(R.id.btn_hips);
        tallerButton = findViewById(R.id.btn_taller);
        slimButton = findViewById(R.id.btn_slim);
        tattooButton = findViewById(R.id.btn_tattoo);
        imageContainer = findViewById(R.id.theImage);

        titleView = findViewById(R.id.title);
        titleView.setTypeface(titleFont);
        titleView.setLetterSpacing(0.1f);

        // The 500 ms delay gives the container time to be laid out, so scaleToFit reads a real
        // width and height.
        handler.postDelayed(() -> loadScaledImage(), 500);

        hipsButton.setOnClickListener(this::openHipsActivity);
        breastButton.setOnClickListener(this::openBreastActivity);
        tallerButton.setOnClickListener(this::openTallerActivity);
        slimButton.setOnClickListener(this::openSlimActivity);
        tattooButton.setOnClickListener(this::openTattooActivity);
        saveButton.setOnClickListener(this::saveImage);
        backButton.setOnClickListener(this::goBack);

        ReshapeMe app = (ReshapeMe) getApplicationContext();
        app.attachActivity(this);
    }

    public boolean saveBitmap() {
        Bitmap bitmap = captureView();
        // A null path counts as failure; any other value is treated as saved and is later passed
        // to FileActivity.
        savedPath = BitmapSaver.save(getApplicationContext(), bitmap);
        return savedPath != null;
    }

}
