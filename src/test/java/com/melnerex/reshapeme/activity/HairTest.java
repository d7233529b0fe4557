/*
 * Robolectric tests for HairActivity, opened either on a 40x30 JPEG that is red above and blue
 * below, or on the "camera" path. Each test makes the preview surface ready, then advances the
 * main looper so frames pass through the activity's MediaPipe graph. The colour tests hook packet
 * callbacks on the graph's red, green and blue streams and on its output stream, then look up each
 * output frame's timestamp to find the colour sent with it. Other tests check saving a frame to
 * the viewer, remembering the chosen mask across openings, and switching cameras. ShadowCamera's
 * static camera list is cleared after each test.
 */
package com.melnerex.reshapeme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.mediapipe.framework.PacketGetter;
import com.melnerex.reshapeme.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HairTest {

    @After
    public void tearDown() {
        // Camera info added by the switch test is static and would otherwise leak into later
        // tests.
        ShadowCamera.clearCameraInfo();
    }

    /** A 40x30 JPEG photo, red above and blue below, as the gallery passes it. */
    private static String photo() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Rows 0 to 14 are red and rows 15 to 29 blue; the save test samples rows 3 and 27, well
        // away from the border that JPEG blurs.
        canvas.clipRect(0, 0, 40, 15);
        canvas.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    private static HairActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HairActivity.class);
        intent.putExtra("path", path);
        return Robolectric.buildActivity(HairActivity.class, intent).setup().get();
    }

    /** Makes the preview surface ready, as the window does, and lets the photo's frames run. */
    private static void showSurface(HairActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.preview_display_layout);
        // The layout's first child is the SurfaceView. Emitting surfaceChanged at 1080x1920 is
        // what lets frames start flowing.
        shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
    }

    private static void run(long millis) {
        // idleFor moves the fake clock forward and runs the main-looper tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records, per timestamp, the colour packets sent into the graph and the frames out of it. */
    private static Map<Long, int[]> recordColours(HairActivity activity, List<Long> frames) {
        // A TreeMap keyed by timestamp. Each entry is an int[3] filled by channel index: 0 red, 1
        // green, 2 blue.
        Map<Long, int[]> colours = new TreeMap<>();
        String[] streams = {"red", "green", "blue"};
        for (int i = 0; i < 3; i++) {
            // The loop index is copied because the lambda needs an effectively final value.
            int channel = i;
            activity.mediapipeGraph.addPacketCallback(streams[i], p ->
                    colours.computeIfAbsent(p.getTimestamp(), t -> new int[3])[channel] = PacketGetter.getInt32(p));
        }
        activity.mediapipeGraph.addPacketCallback("output_video_transformed_cpu", p -> frames.add(p.getTimestamp()));
        return colours;
    }

    private static void assertFramesColoured(Map<Long, int[]> colours, List<Long> frames, int color) {
        // Requiring two or more frames stops the loop passing with nothing checked. A frame with
        // no colour entry gets null from the map and fails on the array read.
        assertTrue(frames.size() >= 2);
        for (long frame : frames) {
            int[] rgb = colours.get(frame);
            assertEquals(color, Color.rgb(rgb[0], rgb[1], rgb[2]));
        }
    }

    @Test
    public void saveWritesNextFrameToViewer() throws IOException {
        // BitmapSaver records the file with its path (_data), which Robolectric's media store refuses.
        Robolectric.buildContentProvider(GalleryTest.MediaStoreProvider.class).create("media");
        HairActivity activity = open(photo());
        showSurface(activity);
        // 300 ms of frames with no save click must start nothing.
        run(300);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.saveTop).performClick();
        // After the click, 150 ms is enough for the next frame to be written and the viewer
        // started.
        run(150);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), viewer.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(viewer.getStringExtra("path"));
        // The saved image keeps the photo's 40x30 size, not the 1080x1920 surface size.
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        assertTrue(Color.red(saved.getPixel(20, 3)) > 200 && Color.blue(saved.getPixel(20, 3)) < 60);
        assertTrue(Color.blue(saved.getPixel(20, 27)) > 200 && Color.red(saved.getPixel(20, 27)) < 60);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachFrameGetsMaskColourThenSliderValues() throws IOException {
        HairActivity activity = open(photo());
        List<Long> frames = new ArrayList<>();
        Map<Long, int[]> colours = recordColours(activity, frames);
        // Mask 8 is btnMask29.
        activity.findViewById(R.id.btnMask29).performClick();
        // A numbered mask hides the slider panel; mask 1, below, shows it, and its seek bars then
        // set the colour.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.slidersPanel).getVisibility());
        showSurface(activity);
        run(300);
        assertFramesColoured(colours, frames, activity.getColor(R.color.hair8));

        activity.findViewById(R.id.btnMask1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slidersPanel).getVisibility());
        ((SeekBar) activity.findViewById(R.id.sbRValue)).setProgress(10);
        ((SeekBar) activity.findViewById(R.id.sbGValue)).setProgress(120);
        ((SeekBar) activity.findViewById(R.id.sbBValue)).setProgress(255);
        // Only frames produced after the sliders moved are checked.
        frames.clear();
        run(300);
        // The three slider values 10, 120 and 255 arrive unchanged as the red, green and blue
        // packets.
        assertFramesColoured(colours, frames, Color.rgb(10, 120, 255));
    }

    @Test
    public void chosenMaskIsRememberedAcrossOpenings() throws IOException {
        String photo = photo();
        // Mask 18 is btnMask19; with nothing stored a mask from 1 to 6 is chosen.
        open(photo).findViewById(R.id.btnMask19).performClick();

        HairActivity again = open(photo);
        List<Long> frames = new ArrayList<>();
        Map<Long, int[]> colours = recordColours(again, frames);
        showSurface(again);
        run(300);
        assertFramesColoured(colours, frames, again.getColor(R.color.hair18));
    }

    @Test
    public void switchButtonFlipsCameraSideAndReopensCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera gets id 0 and the front camera id 1, so the opened id shows which side
        // is in use.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        HairActivity activity = open("camera");
        // Opening on "camera" starts with the front camera, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        View switchButton = activity.findViewById(R.id.btnSwitchCamera);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        switchButton.performClick();
        assertFalse(activity.isFrontCamera());
        // The switch flips isFrontCamera, finishes this instance and starts a new one with the
        // same "camera" path.
        assertTrue(activity.isFinishing());
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals("camera", reopen.getStringExtra("path"));

        Robolectric.buildActivity(HairActivity.class, reopen).setup();
        // The reopened activity opens id 0, the back camera, so the flipped side outlives the
        // restart.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
