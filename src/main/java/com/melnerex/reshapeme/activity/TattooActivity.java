/*
 * Lets the user lay tattoo images, listed from the "tattoos" asset folder, over a photo taken from
 * BitmapHolder, with one sticker at a time selected for editing and its opacity set by a 0 to 100
 * seek bar. Half a second after creation, behind a progress dialog, the photo is scaled to fit the
 * image area, and the save area is sized to exactly that scaled photo. Stickers are kept both in a
 * frame and in a list, and the current sticker is the one in edit mode. Saving takes a snapshot of
 * the save area into BitmapHolder and returns RESULT_OK.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.reshapeme.R;

import java.util.ArrayList;

import com.melnerex.reshapeme.ui.TattooAdapter;

import data.BitmapHolder;

import widget.StickerView;

public class TattooActivity extends AppCompatActivity {
    TattooAdapter adapter;
    TextView alphaButton;
    LinearLayout alphaLayout;
    SeekBar alphaSeekBar;
    Bitmap bitmap;

    ImageView backButton;
    ProgressDialog progressDialog;
    FrameLayout frame;
    RecyclerView.LayoutManager layoutManager;
    /**
     * The sticker that opacity changes apply to; null until the first sticker is added.
     */
    StickerView currentSticker;
    
    ImageView okButton, originalImage;
    String[] tattooNames;
    /**
     * Public and static so code outside this activity can reach the save and image layouts; each
     * onCreate points them at the newest views.
     */
    @SuppressLint({"StaticFieldLeak"})
    public static RelativeLayout saveLayout;
    @SuppressLint({"StaticFieldLeak"})
    public static RelativeLayout imageLayout;

    Handler handler = new Handler();
    ArrayList<View> stickers = new ArrayList<>();
    RecyclerView tattooList;
    ImageView stickersButton;

    /**
     * Clicking the save layout runs deselectSticker first, so the snapshot is taken with the
     * tattoo list hidden and no sticker in edit mode. Turning the drawing cache off and on drops
     * any earlier cache, so buildDrawingCache renders the current state.
     */
    private void saveResult(View view) {
        saveLayout.performClick();
        try {
            saveLayout.postInvalidate();
            saveLayout.setDrawingCacheEnabled(false);
            saveLayout.setDrawingCacheEnabled(true);
            saveLayout.buildDrawingCache();
            BitmapHolder.bitmap = Bitmap.createBitmap(saveLayout.getDrawingCache());
            this.setResult(RESULT_OK, new Intent(this.getApplicationContext(), BodyActivity.class));
            finish();
        } catch (Exception e) {
        }
    }
    private void goBack(View view) {
        onBackPressed();
    }
    /**
     * Runs from the delayed post in onCreate, once imageLayout has been measured, because
     * scaleToFit needs its nonzero size. The save layout takes the scaled bitmap's exact size and
     * is centred, so the snapshot covers only the photo and the stickers over it.
     */
    private void loadBaseImage() {
        this.bitmap = this.scaleToFit(BitmapHolder.bitmap, imageLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bitmap.getWidth(), this.bitmap.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        saveLayout.setLayoutParams(params);
        this.originalImage.setImageBitmap(this.bitmap);
        this.progressDialog.dismiss();
    }
    /**
     * Seeds the seek bar from the current sticker's opacity before toggling the panel, e.g. 0.4
     * becomes 40; setting the progress also fires the listener, which writes the same opacity
     * back. The tattoo list is hidden whenever this panel is toggled.
     */
    private void toggleAlphaPanel(View view) {
        if (this.currentSticker != null) {
            this.alphaSeekBar.setProgress((int) (this.currentSticker.getOpacity() * 100.0f));
        }
        this.tattooList.setVisibility(View.GONE);
        this.alphaLayout.setVisibility(this.alphaLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }
    private void toggleTattooList(View view) {
        this.tattooList.setVisibility(this.tattooList.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }
    /**
     * Tapping the save area hides the list and takes the current sticker out of edit mode; it
     * stays current, so opacity changes still apply to it.
     */
    private void deselectSticker(View view) {
        this.tattooList.setVisibility(View.GONE);
        if (this.currentSticker != null) {
            this.currentSticker.setInEdit(false);
        }
    }
    /**
     * Keeps at most one sticker in edit mode by switching the previous one off before switching
     * the new one on.
     */
    private void selectSticker(StickerView stickerView) {
        if (this.currentSticker != null) {
            this.currentSticker.setInEdit(false);
        }
        this.currentSticker = stickerView;
        this.currentSticker.setInEdit(true);
    }

    /**
     * Creates a sticker from one tattoo image, adds it to both the frame and the stickers list,
     * and makes it current. Removing it takes it out of both. Selecting it by touch moves edit
     * mode to it and opens the opacity panel, preset to its opacity.
     */
    public void addSticker(Bitmap bitmap) {
        StickerView sticker = new StickerView(this);
        sticker.setImage(bitmap);
        sticker.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onRemoved() {
                stickers.remove(sticker);
                frame.removeView(sticker);
            }

            @Override
            public void onSelected(StickerView stickerView) {
                currentSticker.setInEdit(false);
                currentSticker = stickerView;
                stickerView.setInEdit(true);
                alphaSeekBar.setProgress((int) (currentSticker.getOpacity() * 100.0f));
                alphaLayout.setVisibility(View.VISIBLE);
            }
        });
        // Every sticker covers the whole frame.
        this.frame.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.stickers.add(sticker);
        selectSticker(sticker);
    }

    /**
     * Returns the bitmap scaled to fit inside the view with its aspect ratio kept: the longer side
     * is fitted first, and the size shrinks again if the other side overflows. A 2000 x 1000
     * bitmap in a 1080 x 1500 view gives height 1000 * 1080 / 2000 = 540, so the result is 1080 x
     * 540. In a 1080 x 400 view, 540 overflows, so the width becomes 1080 * 400 / 540 = 800,
     * giving 800 x 400. The view must already be laid out, since createScaledBitmap rejects a zero
     * size.
     */
    public Bitmap scaleToFit(Bitmap bitmap, View view) {
        int maxWidth = view.getWidth();
        int maxHeight = view.getHeight();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width >= height) {
            int scaledHeight = (height * maxWidth) / width;
            if (scaledHeight > maxHeight) {
                maxWidth = (maxWidth * maxHeight) / scaledHeight;
            } else {
                maxHeight = scaledHeight;
            }
        } else {
            int scaledWidth = (width * maxHeight) / height;
            if (scaledWidth > maxWidth) {
                maxHeight = (maxHeight * maxWidth) / scaledWidth;
            } else {
                maxWidth = scaledWidth;
            }
        }

        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }
    /**
     * Sizes the button as 150 units of a 1080 x 1920 reference screen, e.g. 150 * 1440 / 1080 =
     * 200 by 150 * 2560 / 1920 = 200 pixels on a 1440 x 2560 screen.
     */
    public void layoutStickersButton() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 150/1080, getResources().getDisplayMetrics().heightPixels * 150/1920);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.stickersButton.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open tattoo list and only
        // leaves the screen when the list is already hidden.
        if (this.tattooList.getVisibility() == View.VISIBLE) {
            this.tattooList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tattoo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.frame = (FrameLayout) findViewById(R.id.frame);
        imageLayout = (RelativeLayout) findViewById(R.id.theImage);
        saveLayout = (RelativeLayout) findViewById(R.id.save_lay);
        this.okButton = (ImageView) findViewById(R.id.ok);
        this.originalImage = (ImageView) findViewById(R.id.orgimg);
        this.backButton = (ImageView) findViewById(R.id.back);
        this.alphaButton = (TextView) findViewById(R.id.alpha);
        this.stickersButton = (ImageView) findViewById(R.id.stickers);
        this.alphaLayout = (LinearLayout) findViewById(R.id.alpha_lay);
        this.alphaSeekBar = (SeekBar) findViewById(R.id.alpha_seek);
        this.tattooList = (RecyclerView) findViewById(R.id.tattoos_list);
        this.alphaSeekBar.setMax(100);
        // Listing the assets can throw. The exception is only logged, and the tattoo list may then
        // have no adapter.
        try {
            this.tattooNames = getAssets().list("tattoos");
            this.adapter = new TattooAdapter(this, this.tattooNames);
            this.tattooList.setAdapter(this.adapter);
            this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            this.tattooList.setLayoutManager(this.layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Loading...");
        this.okButton.setOnClickListener(view -> saveResult(view));

        this.backButton.setOnClickListener(view -> goBack(view));
        this.progressDialog.show();
        // The half-second delay lets the first layout pass measure imageLayout before
        // loadBaseImage reads its size; loadBaseImage also dismisses the dialog shown above.
        this.handler.postDelayed(() -> loadBaseImage(),500);

        this.alphaButton.setOnClickListener(view -> toggleAlphaPanel(view));
        this.stickersButton.setOnClickListener(view -> toggleTattooList(view));
        this.alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..100 to opacity 0.0..1.0, e.g. 65 becomes 0.65; without a
                // current sticker the change is ignored.
                if (currentSticker != null) {
                    currentSticker.setOpacity(((float) progress) / 100.0f);
                }
            }
        });
        // Tapping the save area ends editing, and saveResult triggers the same handler through
        // performClick.
        saveLayout.setOnClickListener(view -> deselectSticker(view));
        layoutStickersButton();
    }
}
