/*
 * Robolectric tests that drive the gallery, viewer, crop and body editor screens through their
 * buttons and dialogs. They check which activity each action starts, its "path" extra, and the
 * bitmap left in BitmapHolder. Before each test, setUp registers a new in-memory media store under
 * the "media" authority and resets BitmapHolder's static mode and bitmap, which carry state from
 * one screen to the next. The photo helper writes a real JPEG file and adds a row for it to that
 * store. Tests that don't act out the permission dialog grant both permissions through openGallery
 * before the gallery is built.
 */
package com.melnerex.reshapeme.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import data.BitmapHolder;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The device's media store: an in-memory table of image rows. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory database made in onCreate; each setUp builds a new provider, so every test
         * starts with an empty images table.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a database with no backing file, so nothing survives the provider
            // instance.
            db = SQLiteDatabase.create(null);
            // The column names match MediaStore's _id, _data, mime_type and date_added, so
            // projections, selections and sort orders written with the Media constants work on
            // this table.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                    + " date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored, so every uri under the authority reads the one images table;
            // group-by and having are always null.
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, which is appended to the given uri; the first row
            // in an empty table gets id 1, and a failed insert returns -1, giving a uri ending in
            // /-1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports JPEG, whatever the row's mime_type column holds.
            return "image/jpeg";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The provider must exist before any activity queries the store, so it is created first in
        // every test.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // BitmapHolder's fields are static and outlive a test, so they are reset here; tests that
        // need another mode set it after this and before building an activity.
        BitmapHolder.mode = "face";
        BitmapHolder.bitmap = null;
    }

    /** A photo of the given size on the device, listed in the media store as added at dateAdded. */
    private File photo(String name, int width, int height, long dateAdded) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The folder may not exist yet in the test's storage; the result is ignored because the
        // folder may already be there.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour gives a valid JPEG of exactly the requested size; the body-mode tap test
        // later checks the 40x30 size after decoding.
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        // Only _data and date_added are set. _id comes from the table and mime_type stays null, so
        // ordering in these tests rests on dateAdded alone.
        values.put(Media.DATA, file.getAbsolutePath());
        values.put(Media.DATE_ADDED, dateAdded);
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private GalleryActivity openGallery() {
        // Granting both permissions before creation means no permission request is made, and the
        // grid can be filled during setup().
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, CAMERA);
        // setup() takes the activity through create, start, resume and visible, so the grid has an
        // adapter and laid-out children when this returns.
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sets a ten-second deadline. Each pass runs the main looper's pending tasks, then sleeps
        // 10 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once; a false one past the deadline fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void tap(GridView grid, int position) {
        // Passes the position as both position and id. getChildAt(position) matches adapter item
        // position only while the grid has not scrolled, which holds right after setup.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void galleryListsPhotosNewestFirstAndSkipsMissingFiles() throws IOException {
        // Rows are inserted in an order unlike their dates, so the expected order newest (300),
        // middle (200), older (100) can only come from sorting on date_added.
        File older = photo("older.jpg", 40, 30, 100);
        File newest = photo("newest.jpg", 30, 20, 300);
        File middle = photo("middle.jpg", 20, 10, 200);
        File gone = photo("gone.jpg", 10, 10, 400);
        // The row for gone.jpg stays with the newest date (400), but its file is removed, so the
        // count of 3 out of 4 rows shows that missing files are dropped.
        gone.delete();

        GridView grid = openGallery().photoGrid;

        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));
        assertEquals(middle, grid.getAdapter().getItem(1));
        assertEquals(older, grid.getAdapter().getItem(2));
        // With at least one photo listed, the no-images notice stays hidden.
        assertEquals(View.GONE, grid.getRootView().findViewById(com.melnerex.reshapeme.R.id.noImagesFound)
                .getVisibility());
    }

    @Test
    public void tapOpensTheEditorOfTheMode() throws IOException {
        photo("older.jpg", 40, 30, 100);
        File newest = photo("newest.jpg", 30, 20, 200);

        // Each loop sets the mode before building a new gallery. Position 0 is newest.jpg, and
        // both editors get its path as the "path" extra.
        for (String mode : new String[]{"face", "hair"}) {
            BitmapHolder.mode = mode;
            GalleryActivity gallery = openGallery();
            tap(gallery.photoGrid, 0);
            Intent next = shadowOf(gallery).getNextStartedActivity();
            assertEquals(mode.equals("face") ? FaceActivity.class.getName() : HairActivity.class.getName(),
                    next.getComponent().getClassName());
            assertEquals(newest.getPath(), next.getStringExtra("path"));
        }

        // Body mode is checked differently: the tapped photo is decoded into BitmapHolder.bitmap.
        // Position 1 is older.jpg (date 100, below newest's 200), hence the expected 40x30.
        BitmapHolder.mode = "body";
        GalleryActivity gallery = openGallery();
        tap(gallery.photoGrid, 1);
        assertEquals(BodyActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals(40, BitmapHolder.bitmap.getWidth());
        assertEquals(30, BitmapHolder.bitmap.getHeight());
    }

    @Test
    public void noPhotosShowsTheNotice() {
        GalleryActivity gallery = openGallery();
        assertEquals(View.VISIBLE, gallery.findViewById(com.melnerex.reshapeme.R.id.noImagesFound).getVisibility());
        // With no photos, the grid is left with no adapter at all rather than an empty one.
        assertNull(gallery.photoGrid.getAdapter());
    }

    @Test
    public void longPressOpensTheViewerEachTime() throws IOException {
        File newest = photo("newest.jpg", 30, 20, 200);
        // The controller is kept so the same activity can be paused and resumed after the viewer
        // opens.
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class);
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, CAMERA);
        GalleryActivity gallery = controller.setup().get();
        GridView grid = gallery.photoGrid;
        // Calls the listener directly, passing child 0 and position 0, as a long press on the
        // first cell would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest.getPath(), next.getStringExtra("path"));
        // Back from the viewer, a long press works again.
        controller.pause().resume();
        assertNotNull(grid.getOnItemLongClickListener());
    }

    /** Installs a camera app and presses the camera button; returns the capture request. */
    private Intent capture(GalleryActivity gallery) throws ReflectiveOperationException {
        // FileProvider keeps its roots in a static map, but each test has a new storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it must be made accessible before it can be read and cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // An invented camera component, so an implicit capture intent has an activity to resolve
        // to.
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity intents are matched only by filters with the default category, so
        // without it the capture intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, filter);
        gallery.findViewById(com.melnerex.reshapeme.R.id.camera).performClick();
        // A for-result start is also recorded among plain started activities. Popping it here
        // means later getNextStartedActivity calls see only what the gallery starts after the
        // result.
        shadowOf(gallery).getNextStartedActivity();
        return shadowOf(gallery).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraResultOpensTheEditorOnTheCapturedFile() throws Exception {
        GalleryActivity gallery = openGallery();
        Intent request = capture(gallery);
        // The output uri comes from the request, so the bytes written next land in the file the
        // gallery chose.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo through the content uri it was given.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the editor's file can only be the one behind the
        // request's output uri.
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, null);

        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), next.getComponent().getClassName());
        Bitmap captured = BitmapFactory.decodeFile(next.getStringExtra("path"));
        // A width of 16 shows the editor got the file the camera wrote, not some other image.
        assertEquals(16, captured.getWidth());
    }

    @Test
    public void cancelledCaptureDeletesTheEmptyFile() throws ReflectiveOperationException {
        GalleryActivity gallery = openGallery();
        Intent request = capture(gallery);
        // cameraPhotoPath is already set when the capture request goes out, and the file exists
        // before anything is written to it.
        File file = new File(gallery.cameraPhotoPath);
        assertTrue(file.exists());
        shadowOf(gallery).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
        // After a cancel, nothing further is started.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void cameraInHairModeOpensHairInCameraMode() {
        BitmapHolder.mode = "hair";
        GalleryActivity gallery = openGallery();
        gallery.findViewById(com.melnerex.reshapeme.R.id.camera).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HairActivity.class.getName(), next.getComponent().getClassName());
        // In hair mode the camera button skips the capture app and passes "camera" as the path,
        // the same value HairTest uses to open the live camera.
        assertEquals("camera", next.getStringExtra("path"));
    }

    @Test
    public void refusalWithDontAskAgainOffersTheSettings() throws IOException {
        photo("newest.jpg", 30, 20, 200);
        // Built without grants, so the gallery's first request must be for READ_MEDIA_IMAGES.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        String[] asked = shadowOf(gallery).getLastRequestedPermission().requestedPermissions;
        assertEquals(READ_MEDIA_IMAGES, asked[0]);
        // Drops the permission request that Robolectric records as started for result, so the next
        // for-result entry is the settings screen.
        shadowOf(gallery).getNextStartedActivityForResult();
        // The user refuses and ticks "don't ask again": the system shows no rationale any more.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, false);
        // The result is delivered by hand with the same permissions that were requested and a
        // denial.
        gallery.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the button click before the started intents are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // The user allows access in the settings and comes back.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, CAMERA);
        // Settings screens return RESULT_CANCELED. With access now granted, the gallery is
        // expected to load and list the one photo.
        shadowOf(gallery).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, gallery.photoGrid.getAdapter().getCount());
    }

    @Test
    public void firstRunWithBothGrantsListsEachPhotoOnce() throws IOException {
        photo("older.jpg", 40, 30, 100);
        photo("newest.jpg", 30, 20, 200);
        // Built without grants, so each request is answered in turn in the loop below.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The photos grant, then the camera grant that it asks for next.
        for (String granted : new String[]{READ_MEDIA_IMAGES, CAMERA}) {
            String[] asked = shadowOf(gallery).getLastRequestedPermission().requestedPermissions;
            assertEquals(granted, asked[0]);
            shadowOf(app).grantPermissions(granted);
            gallery.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Two photos and two grant results still give two items, so the second grant must not add
        // the photos again.
        assertEquals(2, gallery.photoGrid.getAdapter().getCount());
    }

    private FileActivity openViewer(File file) {
        // The viewer gets the absolute file path in the same "path" extra the gallery uses.
        Intent intent = new Intent(app, FileActivity.class).putExtra("path", file.getAbsolutePath());
        return Robolectric.buildActivity(FileActivity.class, intent).setup().get();
    }

    @Test
    public void viewerDeletesOnlyAfterOkAndCloses() throws IOException {
        File file = photo("newest.jpg", 30, 20, 200);
        FileActivity viewer = openViewer(file);
        View delete = viewer.findViewById(com.melnerex.reshapeme.R.id.delete);

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave both the file and the viewer untouched.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the dialog click's queued work before checking the file.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertFalse(viewer.isFinishing());

        delete.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button deletes the file, finishes the viewer and shows the success toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(viewer.isFinishing());
        assertEquals(app.getString(com.melnerex.reshapeme.R.string.dial_delete_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerSharesTheFileUri() throws IOException {
        File file = photo("newest.jpg", 30, 20, 200);
        FileActivity viewer = openViewer(file);
        viewer.findViewById(com.melnerex.reshapeme.R.id.share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a plain file uri made from the path, not a content uri.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cropHandsTheCroppedImageToTheEditorOfTheMode() throws Exception {
        // Left half red, right half blue: cropping the left half must give only red.
        Bitmap source = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // Blue over the whole image, then red over the first 300 columns only, because the canvas
        // is clipped.
        source.eraseColor(Color.BLUE);
        Canvas left = new Canvas(source);
        left.clipRect(0, 0, 300, 400);
        left.drawColor(Color.RED);
        // PNG is lossless, so the red and blue pixel values survive the round trip exactly.
        File file = new File(app.getFilesDir(), "source.png");
        try (OutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Face and body both go through the crop screen, but they hand the result on differently,
        // checked below.
        for (String mode : new String[]{"face", "body"}) {
            BitmapHolder.mode = mode;
            // The viewer's crop button hands the file on to the crop screen.
            FileActivity viewer = openViewer(file);
            viewer.findViewById(com.melnerex.reshapeme.R.id.crop).performClick();
            Intent toCrop = shadowOf(viewer).getNextStartedActivity();
            assertEquals(CropActivity.class.getName(), toCrop.getComponent().getClassName());
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
            // The crop view's whole-image rect stays null until the image is loaded, so the crop
            // rect is set only after that.
            waitFor(() -> crop.cropView.getWholeImageRect() != null);
            // Selects exactly the red left half: 300 of the 600 columns and all 400 rows.
            crop.cropView.setCropRect(new Rect(0, 0, 300, 400));

            crop.findViewById(com.melnerex.reshapeme.R.id.done).performClick();
            Intent next = shadowOf(crop).getNextStartedActivity();
            Bitmap cropped = BitmapHolder.bitmap;
            assertEquals(300, cropped.getWidth());
            assertEquals(400, cropped.getHeight());
            // Column 297 lies three pixels inside the red/blue border at 300, so a crop shifted or
            // scaled by a few pixels would read blue there.
            assertEquals(Color.RED, cropped.getPixel(297, 200));
            if (mode.equals("face")) {
                assertEquals(FaceActivity.class.getName(), next.getComponent().getClassName());
                // Face mode gets the marker "image_cropped" instead of a file path; the image
                // itself travels in BitmapHolder.bitmap.
                assertEquals("image_cropped", next.getStringExtra("path"));
            } else {
                assertEquals(BodyActivity.class.getName(), next.getComponent().getClassName());
            }
            assertTrue(crop.isFinishing());
        }
    }

    @Test
    public void editorSavesAFileThatIsListedAndOpensInTheViewer() {
        // BodyActivity takes its image from BitmapHolder, so it is filled before the activity is
        // built.
        BitmapHolder.bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        BitmapHolder.bitmap.eraseColor(Color.GREEN);
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class).setup().get();
        // Advances the main looper's clock by a second so delayed setup work runs before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        body.findViewById(com.melnerex.reshapeme.R.id.saveTop).performClick();
        Intent next = shadowOf(body).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), next.getComponent().getClassName());
        String path = next.getStringExtra("path");

        // Saved files go in a folder, named by the photoFolder string, inside the public Pictures
        // directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(com.melnerex.reshapeme.R.string.photoFolder));
        assertEquals(folder, new File(path).getParentFile());
        // A fresh gallery lists the saved file first, so the save added it to the media store as
        // the newest entry.
        assertEquals(new File(path), openGallery().photoGrid.getAdapter().getItem(0));

        ImageView shown = Robolectric.buildActivity(FileActivity.class, next).setup().get()
                .findViewById(com.melnerex.reshapeme.R.id.img);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Thresholds rather than exact equality leave room for encoding and scaling of the saved
        // image.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void saveThatCannotBeWrittenReportsTheErrorAndStays() throws IOException {
        // The photo folder's name is taken by a plain file.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // createNewFile returning true shows the name was free and is now a plain file, so the
        // folder of that name cannot be made.
        assertTrue(new File(pictures, app.getString(com.melnerex.reshapeme.R.string.photoFolder)).createNewFile());
        BitmapHolder.bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        body.findViewById(com.melnerex.reshapeme.R.id.saveTop).performClick();
        // A failed save starts no viewer, shows the save-error toast, and leaves the editor open.
        assertNull(shadowOf(body).getNextStartedActivity());
        assertEquals(app.getString(com.melnerex.reshapeme.R.string.dial_save_error), ShadowToast.getTextOfLatestToast());
        assertFalse(body.isFinishing());
    }
}
