/*
 * Lists the device's images from the media store in a grid, newest first, once storage permissions
 * (below Android 13) or media-image permissions (Android 13 and later) are granted. It hands a
 * tapped image or a fresh camera photo to the face, body or hair screen picked by
 * BitmapHolder.mode. onCreate checks permissions; success runs loadImages then showGrid, while a
 * refusal goes through onRequestPermissionsResult to a settings dialog, and the return from
 * settings lands in onActivityResult with request code 2. A tap, long tap or successful camera
 * result removes listeners and sets imageSelected, which blocks the back button until onResume
 * reattaches the listeners and clears the flag.
 */
package com.melnerex.reshapeme.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;
import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import data.BitmapHolder;
import imaging.ToolHistory;

public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Absolute path of the temporary file handed to the camera app; set by createImageFile, kept in
   * the saved instance state, and read in onActivityResult to open or delete the photo.
   */
  String cameraPhotoPath;
  GridView photoGrid;
  FrameLayout cameraButton;
  FrameLayout closeButton;
  /**
   * Image files shown in the grid, filled by loadImages; the adapter and both click handlers index
   * into it by grid position.
   */
  ArrayList<File> images;
  GridAdapter adapter;
  /**
   * True from the moment an image or camera photo is handed off until the next onResume; while
   * set, back presses are ignored and onResume knows to reattach the listeners.
   */
  boolean imageSelected;
  AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> onImageClick(parent, view, position, id);
  boolean cameraPermissionRequested = false;
  AdapterView.OnItemLongClickListener itemLongClickListener = (parent, view, position, id) -> onImageLongClick(parent, view, position, id);
  /**
   * Only the DATA column, the file path, is read from the media store; loadImages builds a File
   * from each path.
   */
  private final String[] projection = new String[]{Media.DATA};

  /**
   * Creates an empty, uniquely named JPEG in the app's external Pictures directory, named
   * JPEG_<yyyyMMdd_HHmmss>_ followed by createTempFile's random part and .jpg.
   */
  private File createImageFile() throws IOException {
    @SuppressLint("SimpleDateFormat") String timeStamp =
        new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    File imageFile = File.createTempFile(
        imageFileName, /* prefix */
        ".jpg", /* suffix */
        storageDir      /* directory */
    );

    // Remember the path so the camera result can be opened or deleted
    cameraPhotoPath = imageFile.getAbsolutePath();

    return imageFile;
  }

  /**
   * Detaches the tap and camera listeners before leaving so a second tap cannot launch another
   * screen; onResume reattaches them.
   */
  private void onImageClick(AdapterView<?> parent, View view, int position, long id) {
    photoGrid.setOnItemClickListener(null);
    cameraButton.setOnClickListener(null);
    imageSelected = true;
    openEditor(images.get(position).getPath());
  }

  /**
   * Only the long-click listener is removed here, and returning true consumes the long press so it
   * is not also handled as a tap.
   */
  private boolean onImageLongClick(final AdapterView<?> parent, View view, int position, long id) {
    photoGrid.setOnItemLongClickListener(null);
    // Set so that onResume gives the listeners back when the viewer closes.
    imageSelected = true;
    Intent intent = new Intent(this, FileActivity.class);
    intent.putExtra("path", images.get(position).getPath());
    startActivity(intent);
    return true;
  }

  /**
   * Gives null for a null or empty path so loadImages can skip rows that carry no path.
   */
  private static File toFile(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    try {
      return new File(path);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Face and hair screens receive the file path as the "path" extra and load the image themselves.
   */
  private void openEditor(String path) {
    Intent intent;
    // In body mode the decoded image goes into BitmapHolder instead of an extra. Any mode other
    // than face, body or hair opens nothing.
    if (BitmapHolder.mode.equals("face")) {
      intent = new Intent(this, FaceActivity.class);
    } else if (BitmapHolder.mode.equals("body")) {
      BitmapHolder.bitmap = ToolHistory.loadOriented(path);
      startActivity(new Intent(getApplicationContext(), BodyActivity.class));
      return;
    } else if (BitmapHolder.mode.equals("hair")) {
      intent = new Intent(this, HairActivity.class);
    } else {
      return;
    }
    intent.putExtra("path", path);
    startActivity(intent);
  }

  /**
   * Rebuilds images from scratch on every call and re-enables the camera button, which
   * onImageClick and a camera result disable.
   */
  public void loadImages() {

    images.clear();
    cameraButton.setOnClickListener(this);

    Cursor cursor = getApplicationContext().getContentResolver()
        .query(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media.DATE_ADDED);

    // Rows are sorted by DATE_ADDED ascending and read from last to first, so the list holds the
    // newest images first.
    if (cursor != null && cursor.moveToLast()) {
      do {
        // Rows whose path is missing or whose file no longer exists on disk are skipped, so the
        // list can be shorter than the cursor.
        File file = toFile(cursor.getString(cursor.getColumnIndex(projection[0])));
        if (file != null && file.exists()) {
          images.add(file);
        }
      }
      while (cursor.moveToPrevious());
    }
    // A null cursor leaves images empty, and showGrid then shows only the no-images message.
    if (cursor != null) {
      cursor.close();
    }

  }

  public void onSettingsClicked(DialogInterface dialog, int which) {
    openAppSettings();
  }

  public void onNegativeClicked(DialogInterface dialog, int which) {
    finish();
  }

  public void onPermissionDialogCancelled(DialogInterface dialog) {
    finish();
  }

  /**
   * Request code 2 makes onActivityResult re-check permissions when the user comes back from the
   * settings screen.
   */
  public void openAppSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName()));
    startActivityForResult(intent, 2);
  }

  /**
   * All three of storage write, camera and audio must be granted to show the grid. The first check
   * asks for all three under code 12; a later check, such as after returning from settings, closes
   * the activity if any is still missing.
   */
  public void checkStoragePermissions(boolean isFirstRequest) {
    if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO)
        == PermissionChecker.PERMISSION_GRANTED) {
      loadImages();
      showGrid();
    } else if (isFirstRequest) {
      ActivityCompat.requestPermissions(this,
          new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA,
              permission.RECORD_AUDIO}, 12);
    } else {
      finish();
    }
  }

  /**
   * The grid needs both READ_MEDIA_IMAGES and CAMERA, but the first request asks only for
   * READ_MEDIA_IMAGES; CAMERA is then asked as the follow-up in onRequestPermissionsResult.
   */
  public void checkMediaPermissions(boolean isFirstRequest) {
    if (ContextCompat.checkSelfPermission(this, permission.READ_MEDIA_IMAGES)
        == PermissionChecker.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
      loadImages();
      showGrid();
    } else if (isFirstRequest) {
      ActivityCompat.requestPermissions(this,
          new String[]{permission.READ_MEDIA_IMAGES}, 12);
    } else {
      finish();
    }
  }

  /**
   * With no images, the no-images view is shown and no adapter or listeners are attached.
   * Otherwise a new adapter is built on each call, so it reflects the current contents of images.
   */
  public void showGrid() {
    if (images.size() == 0) {
      findViewById(R.id.noImagesFound).setVisibility(View.VISIBLE);
      return;
    }
    photoGrid.setAdapter(adapter = new GridAdapter());
    photoGrid.setOnItemClickListener(itemClickListener);
    photoGrid.setOnItemLongClickListener(itemLongClickListener);
  }

  /**
   * Cancel and dismissing the dialog both close the activity; only Settings keeps it open.
   */
  public void showPermissionDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("You'll need to allow Permissions/Storage access to upload a photo");

    builder.setPositiveButton("Settings",
        (dialog, which) -> onSettingsClicked(dialog, which));
    builder.setNegativeButton("Cancel",
        (dialog, which) -> onNegativeClicked(dialog, which));
    builder.setOnCancelListener(dialog -> onPermissionDialogCancelled(dialog));
    AlertDialog dialog = builder.create();

    dialog.show();
    // Colours are set after show() because getButton returns the buttons only once the dialog
    // exists on screen.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GREEN);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Code 2 is the return from app settings; passing false means a still-missing permission
    // finishes the activity instead of asking again.
    if (requestCode == 2) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        checkStoragePermissions(false);
      } else {
        checkMediaPermissions(false);
      }
      return;
    }

    // Any result other than RESULT_OK means no photo was saved.
    if (resultCode == RESULT_OK) {
      // As with a grid tap, listeners are detached and imageSelected set before the camera photo
      // goes to the editor.
      photoGrid.setOnItemClickListener(null);
      cameraButton.setOnClickListener(null);
      imageSelected = true;
      openEditor(cameraPhotoPath);
    } else {
      // No image was taken, gotta delete the created tmp file
      new File(cameraPhotoPath).delete();
    }
  }

  /**
   * Back is ignored between handing off an image and the next onResume.
   */
  @Override
  public void onBackPressed() {
    if (!imageSelected) {
      super.onBackPressed();
    }
  }

  /**
   * Shared by the camera and close buttons: the camera id starts a capture, and any other view
   * finishes the activity.
   */
  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.camera) {

      // In hair mode no camera app is used; HairActivity receives the literal path "camera"
      // instead of a file.
      if (BitmapHolder.mode.equals("hair")) {
        Intent intent = new Intent(this, HairActivity.class);
        intent.putExtra("path", "camera");
        startActivity(intent);

      } else {

        // Pass an Intent to the camera app
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Check we have a camera to capture a photo
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

          // Create a File name for storage location
          File tmpFile;

          try {
            // Create the File where the photo should go
            tmpFile = createImageFile();

            // Get a content URI the camera app can write the photo to
            Uri imageUri = FileProvider.getUriForFile(this,
                "com.melnerex.reshapeme.fileprovider",
                tmpFile);

            // The camera app writes the full-size photo to this URI, so onActivityResult reads
            // cameraPhotoPath rather than the returned Intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
              startActivityForResult(takePictureIntent, 1);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

        } else {

          Context context = getApplicationContext();
          Toast.makeText(context, context.getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();

        }
      }

    } else {

      finish();

    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_gallery);

    photoGrid = findViewById(R.id.photoGrid);

    cameraButton = findViewById(R.id.camera);

    closeButton = findViewById(R.id.close);
    closeButton.setOnClickListener(this);

    // Must exist before the permission check below, which may call loadImages at once.
    images = new ArrayList<>();

    // Android 13 (TIRAMISU) replaced broad storage access with READ_MEDIA_IMAGES, so the check
    // depends on the OS version.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      checkStoragePermissions(true);
    } else {
      checkMediaPermissions(true);
    }

    ((ReshapeMe) getApplicationContext()).attachActivity(this);

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 12) {
      // Only the first grant result is checked. A grant starts a single follow-up CAMERA request
      // under the same code 12, and the flag stops that follow-up result from requesting CAMERA
      // again; a denied follow-up keeps the grid.
      if (grantResults.length > 0 && (grantResults[0] == PermissionChecker.PERMISSION_GRANTED || cameraPermissionRequested)) {
        if (!cameraPermissionRequested) {
          cameraPermissionRequested = true;
          ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA}, 12);
        }
        // For example, on Android 13 granting READ_MEDIA_IMAGES loads the grid and asks for
        // CAMERA; when that answer arrives the flag is already true, so the grid is loaded and
        // built a second time whatever the answer.
        loadImages();
        showGrid();
      } else if (grantResults.length > 0 && !ActivityCompat
          .shouldShowRequestPermissionRationale(this, permissions[0])) {
        showPermissionDialog();
      } else {
        finish();
      }
    }
  }

  @Override
  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the temp file path saved in onSaveInstanceState, so the camera result can still
    // find the photo after the activity is recreated.
    cameraPhotoPath = savedInstanceState.getString("mCurrentCameraPhotoPath");
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs only after a hand-off, so the first resume after onCreate leaves listener setup to
    // showGrid and loadImages.
    if (imageSelected) {
      photoGrid.setOnItemClickListener(itemClickListener);
      photoGrid.setOnItemLongClickListener(itemLongClickListener);
      cameraButton.setOnClickListener(this);
      imageSelected = false;
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // The camera app may run while this activity is destroyed, so the temp file path must survive
    // in the bundle.
    outState.putString("mCurrentCameraPhotoPath", cameraPhotoPath);
  }

  /**
   * Serves the images list to the grid; the item id is the position, and each cell is a recycled
   * item_gallery_grid view whose ImageView is cached in a ViewHolder tag.
   */
  class GridAdapter extends BaseAdapter {

    /**
     * Holds only the holder of the cell bound in the latest getView call and is reassigned every
     * time.
     */
    ViewHolder holder;

    @Override
    public int getCount() {
      return images.size();
    }

    @Override
    public Object getItem(int position) {
      return images.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A cell is inflated only when the grid has no view to recycle; a recycled view already
      // carries its holder as its tag.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.item_gallery_grid, parent, false);
        holder = new ViewHolder();
        holder.image = convertView.findViewById(R.id.image);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Fall back to the original image size while the column width is not known yet
      int size = photoGrid.getColumnWidth() > 0 ? photoGrid.getColumnWidth()
          : Target.SIZE_ORIGINAL;
      // Glide loads the File from disk, scaled and centre-cropped to a square one column wide; a
      // 270-pixel column, for example, gives a 270×270 thumbnail. Loading into a recycled view
      // replaces its pending request, so an old image does not land in the wrong cell.
      RequestBuilder<Drawable> loader = Glide.with(getBaseContext())
          .load(getItem(position))
          .override(size, size)
          .centerCrop();
      loader.placeholder(R.drawable.gallery_placeholder).into(holder.image);
      return convertView;
    }

    class ViewHolder {

      ImageView image;
    }
  }
}
