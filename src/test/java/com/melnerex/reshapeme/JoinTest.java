/*
 * Runs the path from the home screen through the gallery into an editor under Robolectric. setUp
 * registers a media-store provider and grants permissions. It then writes a 400x200 JPEG tagged as
 * rotated 90°, inserts it into the media store so the gallery lists it, and starts MainActivity.
 * Each test triggers a mode, uses pickFirstPhoto to build the gallery the main screen launched and
 * tap its first cell, then checks the editor intent it gets back.
 */
package com.melnerex.reshapeme;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore.Images.Media;
import android.widget.GridView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.reshapeme.activity.BodyActivity;
import com.melnerex.reshapeme.activity.FaceActivity;
import com.melnerex.reshapeme.activity.GalleryActivity;
import com.melnerex.reshapeme.activity.GalleryTest;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.BitmapHolder;
import imaging.ImagingTest;

/** The editor mode chosen on the home screen or in the drawer reaches the gallery's choice. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    private File photo;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        // Created under the "media" authority so that the insert below and the gallery's query
        // reach this provider.
        Robolectric.buildContentProvider(GalleryTest.MediaStoreProvider.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA_IMAGES, CAMERA);
        // The EXIF rotation means an upright decode swaps width and height, which the body test
        // checks.
        photo = ImagingTest.writeJpeg(400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        ContentValues values = new ContentValues();
        values.put(Media.DATA, photo.getAbsolutePath());
        values.put(Media.DATE_ADDED, 100);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the gallery that the given screen started and taps its first photo. */
    private Intent pickFirstPhoto(Activity from) {
        // Robolectric records started activities instead of running them, so the gallery is built
        // here from the recorded intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        GridView grid = gallery.findViewById(R.id.photoGrid);
        // performItemClick at position 0 runs the grid's item listener as a tap on the first photo
        // would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void bodyOnTheHomeScreenPutsTheRotatedPhotoIntoTheBodyEditor() {
        main.findViewById(R.id.start_body).performClick();

        Intent editor = pickFirstPhoto(main);

        assertEquals(BodyActivity.class.getName(), editor.getComponent().getClassName());
        // The 400x200 file comes back 200 wide and 400 high, so the body path decoded it upright
        // into the shared BitmapHolder.
        assertEquals(200, BitmapHolder.bitmap.getWidth());
        assertEquals(400, BitmapHolder.bitmap.getHeight());
    }

    @Test
    public void faceInTheDrawerOpensTheFaceEditorOnThePhoto() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_face, 0);

        Intent editor = pickFirstPhoto(main);

        assertEquals(FaceActivity.class.getName(), editor.getComponent().getClassName());
        // The face path passes the file path as an extra rather than a decoded bitmap.
        assertEquals(photo.getPath(), editor.getStringExtra("path"));
    }
}
