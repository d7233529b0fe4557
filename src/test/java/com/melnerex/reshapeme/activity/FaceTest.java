/*
 * Robolectric tests for the face editor: each test writes a seeded synthetic JPEG to the cache
 * directory, opens FaceActivity with its path as the "path" extra, drives the tools through clicks
 * and hand-built touch events, and compares the rendered bitmap pixel by pixel. Background work is
 * waited out by settle, which idles the main looper and joins new threads named "Thread-…", judged
 * against the thread set captured before each test. Touch helpers take bitmap coordinates and map
 * them through the view's image matrix, so assertions can name regions of the photo directly.
 * Saved steps are read back as main_N.png from the files directory.
 */
package com.melnerex.reshapeme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ui.ScaledImg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    /**
     * Threads alive before the test; anything not in this set was started while the test ran.
     */
    private Set<Thread> initialThreads;

    @Before
    public void recordThreads() {
        // Copied into a HashSet so later membership checks are cheap and unaffected by threads
        // started afterwards.
        initialThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Runs the main looper and waits for the plain threads the app started, until all is quiet. */
    private void settle() throws InterruptedException {
        // Loops because looper tasks can start new workers and workers can post new looper tasks;
        // it stops only when a pass finds neither.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only the default names of unnamed Thread objects match, so runner and pool
                // threads with other names are never joined.
                if (!initialThreads.contains(t) && t.isAlive() && t.getName().startsWith("Thread-")) {
                    // The 20 s bound turns a hung worker into a test failure instead of a hung
                    // build.
                    t.join(20000);
                    assertFalse("worker hangs: " + t, t.isAlive());
                    // Another pass is needed so the looper runs whatever the finished worker
                    // posted.
                    busy = true;
                }
            }
            // A worker that ended before it was seen has left its result in the queue.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** A textured photo (noise over a gradient), so every filter changes it. */
    private String writeJpeg(int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Fixed seed, so every run produces the same pixels.
        Random r = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = r.nextInt(90);
                // Red is 160..249 on the left half and 0..89 on the right; blue rises with y.
                // Rotation checks rely on that red split.
                b.setPixel(x, y, Color.rgb(x < w / 2 ? 160 + n : n, 60 + n, y * 100 / h + n));
            }
        }
        // Named by width only, so two photos of the same width overwrite each other.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_" + w + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 100 keeps the noise, so filters have texture to change.
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Orientation 0 writes no EXIF tag at all; other values are ExifInterface orientation
        // constants.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return f.getAbsolutePath();
    }

    private FaceActivity open(String path) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceActivity.class);
        intent.putExtra("path", path);
        // setup() drives the activity through create, start, resume and visible before the
        // background load is awaited.
        FaceActivity a = Robolectric.buildActivity(FaceActivity.class, intent).setup().get();
        settle();
        // The hidden loading layout shows that the load has finished and was posted back.
        assertEquals(View.GONE, a.loadingLayout.getVisibility());
        return a;
    }

    private void click(FaceActivity a, int id) throws InterruptedException {
        // performClick returns true only when a click listener ran, so an unwired button fails
        // here.
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    /** A touch event with one pointer per (x, y) pair, in view coordinates. */
    private static void touch(View v, int action, float... xy) {
        // Pointers come in (x, y) pairs with ids 0..n-1; a trailing odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal; meta and button state, device, edge flags, source and
        // flags are 0, and both precisions are 1.
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled right after dispatch, so the view must not hold on to it.
        e.recycle();
    }

    /** One finger from (x1, y1) to (x2, y2) in bitmap coordinates, in four moves. */
    private void stroke(ScaledImg v, float x1, float y1, float x2, float y2) throws InterruptedException {
        float[] p = {x1, y1, x2, y2};
        // Converts bitmap coordinates to view coordinates in place: p becomes the start and end
        // points on screen.
        v.getImageMatrix().mapPoints(p);
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 4; i++) {
            // Move i lands at fraction i/4 of the way, so the fourth move already reaches the end
            // point that UP repeats.
            touch(v, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 4, p[1] + (p[3] - p[1]) * i / 4);
        }
        touch(v, MotionEvent.ACTION_UP, p[2], p[3]);
        settle();
    }

    /** What the image view shows, in bitmap pixels. */
    private static Bitmap shown(ScaledImg v) {
        // The drawable is drawn at its intrinsic size, so a LayerDrawable comes out with its
        // overlay composited onto the photo.
        Drawable d = v.getDrawable();
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        return b;
    }

    /** Pixels inside r (outside it when inside is false) differing by more than tol in a channel. */
    private static int changed(Bitmap a, Bitmap b, Rect r, boolean inside, int tol) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // Rect.contains excludes the right and bottom edges; an empty Rect contains
                // nothing, so inside == false then covers every pixel.
                if (r.contains(x, y) != inside) continue;
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha; the break counts a pixel
                // once even if several channels differ.
                for (int s = 0; s < 32; s += 8) {
                    if (Math.abs((p >> s & 255) - (q >> s & 255)) > tol) {
                        n++;
                        break;
                    }
                }
            }
        }
        return n;
    }

    private static int changed(Bitmap a, Bitmap b) {
        // An empty rect with inside false and tolerance 0 is an exact whole-image comparison.
        return changed(a, b, new Rect(), false, 0);
    }

    private File saved(FaceActivity a, int step) {
        // Steps are numbered from 1, one file per saved step.
        return new File(a.getFilesDir(), "main_" + step + ".png");
    }

    @Test
    public void loadingRotatesAndCapsTheLongerSide() throws Exception {
        // 2000x1000 turned a quarter becomes 1000x2000; capping the longer side at 1500 gives
        // 750x1500.
        FaceActivity a = open(writeJpeg(2000, 1000, ExifInterface.ORIENTATION_ROTATE_90));
        Bitmap b = shown(a.scaledImage);
        assertEquals(750, b.getWidth());
        assertEquals(1500, b.getHeight());
        // Turned a quarter clockwise: the red left half of the photo is now on top.
        assertTrue(Color.red(b.getPixel(375, 300)) > 150);
        assertTrue(Color.red(b.getPixel(375, 1200)) < 100);
        // The displayed bitmap and originalBitmap match exactly, so the original is stored already
        // rotated and scaled.
        assertEquals(0, changed(b, a.originalBitmap));
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        // Before any tool has been used.
        touch(a.beforeActionLayout, MotionEvent.ACTION_DOWN, 5, 5);
        // assertSame: while held, the view shows the very originalBitmap object, not a copy of it.
        assertSame(a.originalBitmap, ((BitmapDrawable) a.scaledImage.getDrawable()).getBitmap());
        touch(a.beforeActionLayout, MotionEvent.ACTION_UP, 5, 5);
        assertSame(a.editedBitmap, ((BitmapDrawable) a.scaledImage.getDrawable()).getBitmap());
        reshape(a);
        click(a, R.id.saveAction);
        // A copy of the original to compare against after an edit has been saved.
        Bitmap original = a.originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(changed(shown(a.scaledImage), original) > 100);
        touch(a.beforeActionLayout, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0, changed(shown(a.scaledImage), original));
        touch(a.beforeActionLayout, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(0, changed(shown(a.scaledImage), a.editedBitmap));
    }

    /** Paints with the brush tool behind toolId; checks the stroke, its undo and redo, and save. */
    private void brushJob(int toolId) throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        click(a, toolId);
        // A brush tool shows the photo under a paint overlay, hence the layered drawable.
        assertTrue(a.scaledImage.getDrawable() instanceof LayerDrawable);
        assertEquals(View.VISIBLE, a.findViewById(R.id.saveOrCloseAction).getVisibility());
        Bitmap before = shown(a.scaledImage);
        stroke(a.scaledImage, 100, 150, 300, 150);
        Bitmap painted = shown(a.scaledImage);
        // Width 400 / 20 = 20, with a soft edge as wide again: nothing beyond 40 px moves.
        assertTrue(changed(before, painted, new Rect(100, 145, 300, 155), true, 0) > 1000);
        // 100 - 40 = 60, 300 + 40 = 340 and 150 ± 40 = 110..190: the outer box is the stroke grown
        // by the 40 px reach.
        assertEquals(0, changed(before, painted, new Rect(60, 110, 340, 190), false, 0));

        click(a, R.id.undoFunction);
        // Undo restores the pre-stroke image exactly, with tolerance 0.
        assertEquals(0, changed(before, shown(a.scaledImage)));
        click(a, R.id.redoFunction);
        // Redo rebuilds the stroke from its JPEG snapshot.
        assertEquals(0, changed(painted, shown(a.scaledImage), new Rect(), false, 12));
        // Loading the snapshot leaves no file open.
        Path loaded = new File(a.getFilesDir(), "tool_1.jpg").toPath().toRealPath();
        // /proc/self/fd lists this process's open descriptors as links to their files, which makes
        // this check Linux-only.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor closed between listing and reading, such as the stream's own,
                    // throws and is skipped.
                    assertFalse(Files.readSymbolicLink(fd).equals(loaded));
                } catch (IOException closedMeanwhile) {
                }
            }
        }

        click(a, R.id.saveAction);
        // After saving, the tool list is shown again in place of the tool's bar.
        assertEquals(View.VISIBLE, a.findViewById(R.id.horiList).getVisibility());
        Bitmap file = BitmapFactory.decodeFile(saved(a, 1).getPath());
        assertNotNull(file);
        // The saved PNG matches the screen exactly, while the comparison against the live stroke
        // allows the JPEG tolerance used for redo.
        assertEquals(0, changed(file, shown(a.scaledImage)));
        assertEquals(0, changed(painted, file, new Rect(), false, 12));
    }

    @Test
    public void smoothSkinPaintsUndoesRedoesAndSaves() throws Exception {
        brushJob(R.id.skinTexture);
    }

    @Test
    public void brightEyesPaintsUndoesRedoesAndSaves() throws Exception {
        // Same checks as smooth skin, driven by another brush tool.
        brushJob(R.id.brightEyes);
    }

    @Test
    public void teethWhiteningOpensAndSaves() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        click(a, R.id.teethColor);
        // Teeth whitening shows its own action panel instead of the brush bar.
        assertEquals(View.VISIBLE, a.findViewById(R.id.teethAction).getVisibility());
        stroke(a.scaledImage, 100, 150, 300, 150);
        click(a, R.id.saveAction);
        // No GPU here: the whitened copy is the photo itself.
        // Blending a colour over itself at partial opacity is off by rounding only.
        assertEquals(0, changed(BitmapFactory.decodeFile(saved(a, 1).getPath()), a.originalBitmap, new Rect(), false, 2));
    }

    @Test
    public void pimpleTapsUndoAndRedo() throws Exception {
        FaceActivity a = open(writeJpeg(600, 450, 0));
        click(a, R.id.facePimples);
        Bitmap before = shown(a.scaledImage);
        // A zero-length stroke is a tap at the photo's centre, (300, 225).
        stroke(a.scaledImage, 300, 225, 300, 225);
        Bitmap healed = shown(a.scaledImage);
        // The box is ±20 px around the tap; the outer box is ±200 px, and nothing outside it
        // changes.
        assertTrue(changed(before, healed, new Rect(280, 205, 320, 245), true, 0) > 100);
        assertEquals(0, changed(before, healed, new Rect(100, 25, 500, 425), false, 0));
        // Too near the left edge for the patch: ignored, and no entry is added.
        stroke(a.scaledImage, 20, 225, 20, 225);
        assertEquals(0, changed(healed, shown(a.scaledImage)));
        click(a, R.id.undoFunction);
        assertEquals(0, changed(before, shown(a.scaledImage)));
        click(a, R.id.redoFunction);
        // Redo brings back exactly the healed image, so the ignored edge tap left no history
        // entry.
        assertEquals(0, changed(healed, shown(a.scaledImage)));
    }

    /** Opens the reshape tool and drags right across the middle of a 400x300 photo. */
    private Bitmap reshape(FaceActivity a) throws InterruptedException {
        click(a, R.id.faceSmoothness);
        Bitmap before = shown(a.scaledImage);
        // A 60 px drag right from the centre of a 400x300 photo; the returned bitmap is the state
        // before the drag.
        stroke(a.scaledImage, 200, 150, 260, 150);
        return before;
    }

    @Test
    public void pimpleCheckpointSavedWhenUndoneAtOnce() throws Exception {
        FaceActivity a = open(writeJpeg(600, 450, 0));
        click(a, R.id.facePimples);
        for (int i = 0; i < 9; i++) {
            // Nine taps from x = 200 to 360 in 20 px steps, each settled before the next.
            stroke(a.scaledImage, 200 + 20 * i, 225, 200 + 20 * i, 225);
        }
        float[] p = {380, 225};
        a.scaledImage.getImageMatrix().mapPoints(p);
        // The tenth tap at x = 380 is sent without settle, so its background checkpoint is still
        // pending when undo is clicked.
        touch(a.scaledImage, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(a.scaledImage, MotionEvent.ACTION_UP, p[0], p[1]);
        // Undo steps back over the tenth tap's checkpoint while tool_2.png is still being written.
        assertTrue(a.findViewById(R.id.undoFunction).performClick());
        settle();
        click(a, R.id.redoFunction);
        // The test expects the checkpoint file to be complete after redo and to match the redone
        // image exactly.
        Bitmap file = BitmapFactory.decodeFile(new File(a.getFilesDir(), "tool_2.png").getPath());
        assertNotNull(file);
        assertEquals(0, changed(file, shown(a.scaledImage)));
    }

    @Test
    public void reshapeDragUndoAndRedo() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        Bitmap before = reshape(a);
        Bitmap dragged = shown(a.scaledImage);
        // The brush spans 6 cells of 4 px around (200, 150).
        assertTrue(changed(before, dragged, new Rect(180, 140, 220, 160), true, 0) > 200);
        // ±20 px boxes mark the changed area and ±30 / ±30 the unchanged limit: 170..230 by
        // 120..180.
        assertEquals(0, changed(before, dragged, new Rect(170, 120, 230, 180), false, 0));
        click(a, R.id.undoFunction);
        assertEquals(0, changed(before, shown(a.scaledImage)));
        click(a, R.id.redoFunction);
        assertEquals(0, changed(dragged, shown(a.scaledImage)));
    }

    @Test
    public void twoFingersZoomAndCutTheStrokeShort() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        click(a, R.id.faceSmoothness);
        ScaledImg v = a.scaledImage;
        Bitmap before = shown(v);
        // Shifting 1 by this amount encodes pointer index 1 into the action, naming the second
        // finger as the one going down or up.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 110, 135);
        // The first finger moves 10 px alone, so a stroke has started before the second finger
        // lands.
        touch(v, MotionEvent.ACTION_MOVE, 120, 135);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << second, 120, 135, 220, 135);
        touch(v, MotionEvent.ACTION_MOVE, 70, 135, 270, 135);
        touch(v, MotionEvent.ACTION_POINTER_UP | 1 << second, 70, 135, 270, 135);
        touch(v, MotionEvent.ACTION_UP, 70, 135);
        settle();
        // The fingers spread from 100 to 200 px apart: twice the fitted size.
        assertEquals(2 * v.getCalculatedMinScale(), v.getImageMatrix().mapRadius(1f), 1e-4);
        // The stroke ended with x = -1: no warp, and its brush circle is gone.
        assertEquals(0, changed(before, shown(v)));
    }

    @Test
    public void mainUndoAndRedoAcrossSavedSteps() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        reshape(a);
        click(a, R.id.saveAction);
        // Step 1 is decoded before undo so redo can be checked against it.
        Bitmap step1 = BitmapFactory.decodeFile(saved(a, 1).getPath());
        click(a, R.id.undoFunction);
        // Undo across a saved step goes back to the original photo, not to an in-tool state.
        assertEquals(0, changed(a.originalBitmap, shown(a.scaledImage)));
        click(a, R.id.redoFunction);
        assertEquals(0, changed(step1, shown(a.scaledImage)));
        assertTrue(changed(a.originalBitmap, step1) > 100);
    }

    @Test
    public void saveOpensTheViewerUntilTheFreeSavesAreUsed() throws Exception {
        // Registers the provider from GalleryTest under the "media" authority that MediaStore
        // uses, so gallery writes during save go to it.
        Robolectric.buildContentProvider(GalleryTest.MediaStoreProvider.class).create("media");
        String photo = writeJpeg(400, 300, 0);
        // Five fresh activities on one photo; the test expects the save count to carry over
        // between instances, with the fifth save out of free saves.
        for (int i = 1; i <= 5; i++) {
            FaceActivity a = open(photo);
            click(a, R.id.saveTop);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (i < 5) {
                assertEquals(FileActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(new File(next.getStringExtra("path")).isFile());
                assertTrue(a.isFinishing());
            } else {
                // Out of free saves, the editor opens the purchase screen and stays open.
                assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
                assertFalse(a.isFinishing());
            }
        }
    }

    @Test
    public void recreatedEditorDeletesToolFilesAndFinishes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceActivity.class);
        intent.putExtra("path", writeJpeg(400, 300, 0));
        ActivityController<FaceActivity> c = Robolectric.buildActivity(FaceActivity.class, intent).setup();
        settle();
        // A stray tool file that the recreated editor is expected to delete.
        File tool = new File(c.get().getFilesDir(), "tool_1.png");
        assertTrue(tool.createNewFile());
        c.recreate();
        // Workers are joined once here before the looper is idled; a thread that has already ended
        // returns from join at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!initialThreads.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(1000);
                assertFalse("worker hangs: " + t, t.isAlive());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, c.get() returns the new instance, which is expected to finish itself.
        assertTrue(c.get().isFinishing());
        assertFalse(tool.exists());
    }

    @Test
    public void backGoesToTheGallery() throws Exception {
        FaceActivity a = open(writeJpeg(400, 300, 0));
        click(a, R.id.backTop);
        // The back button starts the gallery activity.
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
