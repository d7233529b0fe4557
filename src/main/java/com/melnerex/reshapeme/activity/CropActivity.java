/*
 * Lets the user crop the image at BitmapHolder.imageUri with a free aspect ratio, then hands the
 * result on through the same shared holder. The caller must set imageUri before starting this
 * screen, and mode before the done button is pressed. The done button stores the cropped bitmap
 * and opens the face or body editor, and the back button goes through onBackPressed.
 */
package com.melnerex.reshapeme.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.canhub.cropper.CropImageView;
import com.melnerex.reshapeme.R;

import data.BitmapHolder;

public class CropActivity extends AppCompatActivity {
    ImageView backButton;
    ImageView doneButton;
    Typeface titleTypeface;
    CropImageView cropView;
    TextView titleView;

    private void goBack(View v){
        onBackPressed();
    }

    private void confirmCrop(View v){
        // FaceActivity reads this bitmap from BitmapHolder when its "path" extra is
        // "image_cropped". BitmapHolder.mode must be non-null here, and any value other than
        // "face" goes to BodyActivity.
        BitmapHolder.bitmap = cropView.getCroppedImage();
        Intent selectedTarget;
        if (BitmapHolder.mode.equals("face")) {
            selectedTarget = new Intent(getApplicationContext(), FaceActivity.class);
            selectedTarget.putExtra("path","image_cropped");
        } else {
            selectedTarget = new Intent(getApplicationContext(), BodyActivity.class);
        }
        startActivity(selectedTarget);
        // Finishing here means that going back from the editor skips the crop screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cropView = findViewById(R.id.img);
        backButton = findViewById(R.id.back);
        doneButton = findViewById(R.id.done);
        titleView = findViewById(R.id.title);
        titleView.setTextSize(18);
        titleTypeface = ResourcesCompat.getFont(this, R.font.font1);
        titleView.setTypeface(titleTypeface);
        // The image loads asynchronously, so a crop made before loading completes has nothing to
        // work on.
        cropView.setImageUriAsync(BitmapHolder.imageUri);
        // A free aspect ratio lets the crop rectangle take any width and height.
        cropView.setFixedAspectRatio(false);
        doneButton.setOnClickListener(this::confirmCrop);
        backButton.setOnClickListener(this::goBack);
    }
}
