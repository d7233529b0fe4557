/*
 * Runs the face editor. A worker thread loads the image, either from a file path or from the
 * cropped bitmap in BitmapHolder. It caps the longest side at 1500 px, applies EXIF rotation, and
 * keeps two bitmaps: an untouched original and an editable copy. It then posts initViews to the
 * main thread. Tools receive the editable bitmap, and history steps saved as main_N.png are
 * reloaded through ToolHistory.loadAsync, which reports back in onLoaded. Saving writes the image
 * out and opens FileActivity.
 */
package com.melnerex.reshapeme.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;
import com.melnerex.reshapeme.ui.BrightEyesTool;
import com.melnerex.reshapeme.ui.MeshReshapeTool;
import com.melnerex.reshapeme.ui.PimplesEditor;
import com.melnerex.reshapeme.ui.ScaledImg;
import com.melnerex.reshapeme.ui.SmoothEffectTask;
import com.melnerex.reshapeme.ui.TeethWhitenTask;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import imaging.BitmapSaver;
import imaging.ToolHistory;
import data.BitmapHolder;

public class FaceActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, ToolHistory.HistoryListener {
    /**
     * The handler is created while the activity is constructed on the main thread, so work posted
     * to it from the worker threads runs on the UI thread.
     */
    Handler handler = new Handler();
    public FrameLayout beforeActionLayout;
    LinearLayout skinTextureLayout;
    LinearLayout teethColorLayout;
    LinearLayout brightEyesLayout;
    LinearLayout pimplesLayout;
    LinearLayout smoothnessLayout;
    LinearLayout toolList;
    public ConstraintLayout topBar;
    public FrameLayout loadingLayout;
    public ImageView saveButton;
    public ImageView backTopView;
    ScaledImg scaledImage;
    public Button undoButton, redoButton;
    Bitmap originalBitmap, editedBitmap;
    String savedPath, sourcePath;
    ActionListener currentTool;
    /**
     * The flag starts true, so the back key and the top back button do nothing until initViews
     * clears it once the image is shown.
     */
    public boolean toolActive = true;

    public interface ActionListener{
        void cancel();
    }

    /**
     * For example, a 4000x3000 photo gives scale 0.375 and becomes 1500x1125, while 1200x900 is
     * kept as is.
     */
    final float maxDimension = 1500.0f;

    private void openGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * This runs on a worker thread. The loop ends at the first N with no tool_N file to delete,
     * and finish() is then posted to the main-thread handler.
     */
    public void deleteTempFiles() {
        try {
            int fileIndex = 1;
            while (deleteFile("tool_" + fileIndex + ".jpg") || deleteFile("tool_" + fileIndex + ".png")) {
                fileIndex++;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block posts finish even when a deletion throws.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    public void loadImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // A cropped bitmap has no EXIF data, so its orientation stays normal and it is
            // never rotated.
            if (!sourcePath.equals("image_cropped")) {
                ExifInterface exifInterface = new ExifInterface((new File(sourcePath)).getAbsolutePath());
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int rotation = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
            Bitmap source;
            // The "image_cropped" marker selects the bitmap left in BitmapHolder by the crop
            // screen instead of decoding a file.
            if (!sourcePath.equals("image_cropped")) {
                source = BitmapFactory.decodeFile(sourcePath, options);
            } else {
                source = BitmapHolder.bitmap;
            }
            // decodeFile returns null for an unreadable or missing file, and the screen then
            // closes.
            if (source == null) {
                finish();
                return;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            if (Math.max(width, height) > maxDimension) {
                float scale = maxDimension / Math.max(width, height);
                width = (int) (width * scale);
                height = (int) (height * scale);
                originalBitmap = Bitmap.createScaledBitmap(source, width, height, true);
                // The unscaled source is released at once, so only the capped copy stays in
                // memory.
                source.recycle();
            } else {
                originalBitmap = source;
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // width and height already hold the scaled size, so the whole bitmap is rotated;
                // for 90 and 270 degrees the result has swapped dimensions.
                Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
                originalBitmap.recycle();
                originalBitmap = rotatedBitmap;
            }
            if (originalBitmap == null) {
                finish();
                return;
            }
            // Scaling or rotating can produce an immutable bitmap, and tools need to draw on it,
            // so a mutable ARGB_8888 copy replaces it.
            if (!originalBitmap.isMutable()) {
                Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                originalBitmap.recycle();
                originalBitmap = mutableBitmap;
            }
            // A separate copy keeps originalBitmap unedited; the before-touch preview and undoing
            // back to step 0 depend on that.
            editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // original.jpg is written in the background so the UI is not held up; onDestroy
            // deletes it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveOriginal();
                }
            }).start();
            // Views may only be touched on the main thread, so view setup is posted there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initViews();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    public void saveOriginal() {
        try {
            FileOutputStream fos = openFileOutput("original.jpg", Context.MODE_PRIVATE);
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.d("FaceActivity", "Error (save Original): " + e.getMessage());
        }
    }

    public void initViews() {
        scaledImage = findViewById(R.id.scaledImg);
        loadingLayout = findViewById(R.id.wait_loading);
        topBar = findViewById(R.id.navTopBar);
        saveButton = findViewById(R.id.saveTop);
        backTopView = findViewById(R.id.backTop);
        skinTextureLayout = findViewById(R.id.skinTexture);
        teethColorLayout = findViewById(R.id.teethColor);
        brightEyesLayout = findViewById(R.id.brightEyes);
        pimplesLayout = findViewById(R.id.facePimples);
        smoothnessLayout = findViewById(R.id.faceSmoothness);
        beforeActionLayout = findViewById(R.id.beforeAction);
        toolList = findViewById(R.id.horiList);
        undoButton = findViewById(R.id.undoFunction);
        redoButton = findViewById(R.id.redoFunction);

        // Showing the image and hiding the loading overlay ends the loading phase; from here back
        // handling works.
        scaledImage.setImageBitmap(editedBitmap);
        toolActive = false;
        loadingLayout.setVisibility(View.GONE);

        skinTextureLayout.setOnClickListener(this);
        teethColorLayout.setOnClickListener(this);
        brightEyesLayout.setOnClickListener(this);
        pimplesLayout.setOnClickListener(this);
        smoothnessLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backTopView.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        beforeActionLayout.setOnTouchListener(this);
    }

    public boolean saveEditedImage() {
        // savedPath is handed to FileActivity; it is null when the image could not be written.
        savedPath = BitmapSaver.save(getApplicationContext(), editedBitmap);
        return savedPath != null;
    }

    /**
     * Only a failed status is passed to the base class; success needs no further action here.
     */
    final private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);
            }
        }
    };

    /**
     * Step 0 is the original in memory and step N is main_N.png. lastStep bounds redo and
     * onDestroy's cleanup. currentStep is the step requested or shown, and currentStepId is the
     * step whose bitmap is on screen.
     */
    public int lastStep;
    public int currentStepId;
    public int currentStep;

    @Override
    public void onLoaded(Bitmap bitmap, int step, int stepId) {
        if (bitmap == null) {
            currentStep = step;
        } else if ((stepId > step && currentStepId < stepId) || (stepId < step && stepId < currentStepId)) {
            editedBitmap.recycle();
            editedBitmap = bitmap;
            scaledImage.setImageBitmap(bitmap);
            currentStepId = stepId;
            currentStep = stepId;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Bitmap bitmap;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bitmap = originalBitmap;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bitmap = editedBitmap;
                break;
            default:
                return true;
        }
        scaledImage.setImageBitmap(bitmap);
        return true;
    }

    @Override
    public void onBackPressed() {
        // if a tool is active, ignores
        if (toolActive) {
            return;
        }
        // if the tool list is displayed, leave the activity
        if (toolList.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        // otherwise, cancel the tool
        if (currentTool != null) {
            currentTool.cancel();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backTop:
                if(!toolActive) {
                    openGallery();
                }
                break;
            case R.id.saveTop:
                // Saving is gated by the application's usage check; when it fails, the purchase
                // screen opens instead.
                if (((ReshapeMe) getApplicationContext()).canUseFunction()) {
                    if (saveEditedImage()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_save_success)
                                + " " + getResources().getString(R.string.photoFolder), Toast.LENGTH_SHORT).show();
                        Intent fileIntent = new Intent(this, FileActivity.class);
                        fileIntent.putExtra("path", savedPath);
                        startActivity(fileIntent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dial_save_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.iap_limit), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, IAPActivity.class);
                    // The NEW_TASK flag is set because the intent is started with this activity as
                    // the context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.undoFunction:
                // Above step 1, undo decrements currentStep and loads that file, passing the old
                // step so a failed load can restore it. For example, from 3 it loads main_2.png
                // with (3, 2). From step 1 it goes straight back to a fresh copy of the original
                // in memory, with no file read.
                if(currentStep >= 1) {
                    if(currentStep > 1) {
                        String fileName = "main_" + (--currentStep) + ".png";
                        ToolHistory.loadAsync(currentStep + 1, currentStep, fileName, this, this);
                    } else {
                        currentStep = 0;
                        currentStepId = 0;
                        editedBitmap.recycle();
                        editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        scaledImage.setImageBitmap(editedBitmap);
                    }
                }
                break;
            case R.id.redoFunction:
                // Redo stops at lastStep; from step 2 it loads main_3.png with (2, 3).
                if(currentStep < lastStep) {
                    String fileName = "main_" + (++currentStep) + ".png";
                    ToolHistory.loadAsync(currentStep - 1, currentStep, fileName, this, this);
                }
                break;
            case R.id.skinTexture:
                // Each tool gets the current edited bitmap, this activity and the image view.
                // toolActive blocks back navigation while the tool is open.
                toolActive = true;
                currentTool = new SmoothEffectTask(editedBitmap, this, scaledImage);
                break;
            case R.id.teethColor:
                toolActive = true;
                currentTool = new TeethWhitenTask(editedBitmap, this, scaledImage);
                break;
            case R.id.brightEyes:
                toolActive = true;
                currentTool = new BrightEyesTool(editedBitmap, this, scaledImage);
                break;
            case R.id.facePimples:
                currentTool = new PimplesEditor(editedBitmap, this, scaledImage);
                break;
            case R.id.faceSmoothness:
                toolActive = true;
                currentTool = new MeshReshapeTool(editedBitmap, this, scaledImage);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);
        // The display width is the minimum width of the tool list, so the list spans the screen.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        View listTool = findViewById(R.id.listTool);
        listTool.setMinimumWidth(size.x);

        Thread thread;
        if (savedInstanceState == null) {
            // No state, we must be starting from a brand new activity
            String[] fileList = getFilesDir().list();
            // Leftover jpg and png files from earlier sessions are cleared, including old history
            // steps and original.jpg.
            for (String fileToDelete : fileList) {
                if (fileToDelete.endsWith(".jpg") || fileToDelete.endsWith(".png")) {
                    deleteFile(fileToDelete);
                }
            }
            // The extra is either a file path or the "image_cropped" marker.
            sourcePath = getIntent().getStringExtra("path");
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadImage();
                }
            });
        } else {
            // restore the last and the current step ids
            lastStep = savedInstanceState.getInt("mIdLast");
            currentStepId = savedInstanceState.getInt("mIdCurrent");
            currentStep = currentStepId;
            // On restore, no image is reloaded here; deleteTempFiles removes tool files and then
            // finishes the activity.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteTempFiles();
                }
            });
        }
        thread.start();
        ((ReshapeMe) getApplicationContext()).attachActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // History files main_0 to main_lastStep and the saved original are removed, and both
        // bitmaps are freed.
        for(int i=0;i<=lastStep;i++) {
            deleteFile("main_" + i + ".png");
        }
        deleteFile("original.jpg");
        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
        if (editedBitmap != null) {
            editedBitmap.recycle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the tool list shown, the back key goes to the gallery; otherwise it reaches
        // onBackPressed, which ignores it while toolActive holds and else cancels the tool.
        if (keyCode == KeyEvent.KEYCODE_BACK && !toolActive && toolList.getVisibility() == View.VISIBLE) {
            openGallery();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.face_act).onCancelPendingInputEvents();
        //Init OpenCV
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.0.1", this, openCvCallback);
        } else {
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the step counters are saved; the bitmaps themselves are not.
        outState.putInt("mIdCurrent", currentStepId);
        outState.putInt("mIdLast", lastStep);
    }
}
