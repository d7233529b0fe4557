package com.melnerex.reshapeme.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.melnerex.reshapeme.R;

import java.io.File;

import data.BitmapHolder;

public class FileActivity extends AppCompatActivity {
    Typeface titleTypeface;
    TextView titleView;
    ImageView imageView;
    Bitmap imageBitmap;
    String imagePath;

    ImageView deleteButton;
    ImageView shareButton;
    ImageView backButton;
    ImageView cropButton;

    private void goBack(View v){
        onBackPressed();
    }

    private void deleteImage(DialogInterface dialog, int which){
        dialog.dismiss();
        File currentFile = new File(imagePath);
        // The success toast shows only when the file existed and was deleted; the screen closes in
        // every case.
        if (currentFile.exists()) {
            boolean deleted = currentFile.delete();
            if(deleted) {
                Toast.makeText(this, R.string.dial_delete_success, Toast.LENGTH_SHORT).show();
            }
        }
        onBackPressed();
    }

    private static void cancelDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    private void showDeleteDialog(View v){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dial_delete_title);
        builder.setMessage(R.string.dial_delete_question);
        builder.setPositiveButton(R.string.dial_ok, this::deleteImage);
        builder.setNegativeButton(R.string.dial_no, FileActivity::cancelDialog);
        builder.show();
    }

    private void shareImage(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets any app that accepts a stream appear in the chooser.
        shareIntent.setType("*/*");
        File file = new File(imagePath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    private void startCrop(View v) {
        try {
            BitmapHolder.imageUri = Uri.parse("file://" + new File(imagePath).getAbsolutePath());
            Intent intent = new Intent(this, CropActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void layoutButtons() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes are scaled from a 1080x1920 design. On a 720x1280 screen, integer division gives
        // 60x83 px buttons and a 106 px right margin. The crop button has no margin because it is
        // last in the row.
        final LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(metrics.widthPixels * 91/1080, metrics.heightPixels * 125/1920);
        deleteParams.setMargins(0, 0, getResources().getDisplayMetrics().widthPixels * 160/1080, 0);
        deleteButton.setLayoutParams(deleteParams);

        final LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(metrics.widthPixels * 91/1080, metrics.heightPixels * 125/1920);
        shareParams.setMargins(0, 0, getResources().getDisplayMetrics().widthPixels * 160/1080, 0);
        shareButton.setLayoutParams(shareParams);

        final LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams(metrics.widthPixels * 91/1080, metrics.heightPixels * 125/1920);
        cropButton.setLayoutParams(cropParams);
    }

    @Override
    public void onBackPressed(){
        // Calling finish after the default handling closes the screen even if the default back
        // handling does not.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.file_view);

        imagePath = getIntent().getStringExtra("path");
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        titleTypeface = ResourcesCompat.getFont(this, R.font.font1);

        deleteButton = findViewById(R.id.delete);
        shareButton = findViewById(R.id.share);
        cropButton = findViewById(R.id.crop);
        imageView = findViewById(R.id.img);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);

        titleView.setTypeface(titleTypeface);
        titleView.setLetterSpacing(0.1F);

        // If the file cannot be decoded, the bitmap is null and the view shows no image.
        imageBitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        imageView.setImageBitmap(imageBitmap);

        backButton.setOnClickListener(this::goBack);
        deleteButton.setOnClickListener(this::showDeleteDialog);
        shareButton.setOnClickListener(this::shareImage);
        cropButton.setOnClickListener(this::startCrop);

        layoutButtons();

    }
}
