/*
 * Tests the body editor and its tools under Robolectric on a 360x640 dp screen, at mdpi unless a
 * test overrides it. Each test puts a solid-colour bitmap into BitmapHolder, opens BodyActivity,
 * taps a tool button and builds the tool from the for-result intent Robolectric recorded. Gestures
 * are sent as raw MotionEvents, and idle advances the paused main looper past the screens' delayed
 * loaders. returnTo then hands the tool's result back and checks that the body screen shows
 * BitmapHolder.bitmap fitted to its box.
 */
package com.melnerex.reshapeme.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;
import com.melnerex.reshapeme.ui.CustomTallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import data.BitmapHolder;
import widget.DraggableHandle;
import widget.StickerView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BodyTest {
    /**
     * The photo colour is matched exactly by reds and at the corners. GREY is the tattoo tests'
     * background, with 0x80 in each channel.
     */
    private static final int PHOTO = 0xFFC62828;
    private static final int GREY = 0xFF808080;

    /**
     * eraseColor fills every pixel, so any pixel of the photo reads the same colour.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Runs the screens' 500 ms loaders and the layout passes after them. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Down time and event time are equal; the event is recycled once dispatch has returned.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The drag passes through the midpoint, so views that move by the change between events get
     * two steps before the up.
     */
    private static void drag(View v, float x, float y, float toX, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(v, MotionEvent.ACTION_MOVE, toX, toY);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Assumes the body screen's image view holds a BitmapDrawable.
     */
    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.original_image)).getDrawable()).getBitmap();
    }

    private static BodyActivity openBody(Bitmap photo) {
        BitmapHolder.bitmap = photo;
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class).setup().get();
        idle();
        return body;
    }

    /**
     * Kept by openTool so that returnTo delivers the result against the same request intent.
     */
    private Intent toolIntent;

    /** Taps the body screen's button and starts the tool it asked for, as the system would. */
    private <T extends Activity> T openTool(BodyActivity body, int button, Class<T> tool) {
        // The body screen starts tools for a result; Robolectric only records that request.
        body.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(body).getNextStartedActivityForResult();
        assertEquals(tool.getName(), started.intent.getComponent().getClassName());
        toolIntent = started.intent;
        T activity = Robolectric.buildActivity(tool, started.intent).setup().get();
        idle();
        return activity;
    }

    /** Checks the tool closed with RESULT_OK and hands its result to the body screen. */
    private void returnTo(BodyActivity body, Activity tool) {
        assertTrue(tool.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
        // Captured before receiveResult so the aspect check uses the tool's output even if the
        // body screen replaces BitmapHolder.bitmap.
        Bitmap result = BitmapHolder.bitmap;
        shadowOf(body).receiveResult(toolIntent, Activity.RESULT_OK, shadowOf(tool).getResultIntent());
        idle();
        assertSame(BitmapHolder.bitmap, shown(body));
        View box = body.findViewById(R.id.theImage);
        // Fitted means one side fills the box and the aspect ratio stays within 0.02 of the tool's
        // output.
        assertTrue(shown(body).getWidth() == box.getWidth() || shown(body).getHeight() == box.getHeight());
        assertEquals(result.getWidth() / (float) result.getHeight(),
                shown(body).getWidth() / (float) shown(body).getHeight(), 0.02f);
    }

    @Test
    public void bodyShowsTheFittedPhotoAndOpensEachTool() {
        BodyActivity body = openBody(solid(200, 400, PHOTO));
        View box = body.findViewById(R.id.theImage);
        ImageView image = body.findViewById(R.id.original_image);
        assertSame(BitmapHolder.bitmap, shown(body));
        // The 200x400 photo is fitted by height, so a box 500 high gives a 250x500 bitmap, which
        // the image view is also as wide as.
        assertEquals(box.getHeight(), BitmapHolder.bitmap.getHeight());
        assertEquals(box.getHeight() / 2, BitmapHolder.bitmap.getWidth());
        assertEquals(BitmapHolder.bitmap.getWidth(), image.getWidth());

        int[] buttons = {R.id.btn_hips, R.id.btn_breast, R.id.btn_taller, R.id.btn_slim, R.id.btn_tattoo};
        Class<?>[] tools = {HipsActivity.class, BreastActivity.class, TallActivity.class, SlimActivity.class,
                TattooActivity.class};
        // Each button must request its tool for a result; the tools are not built here.
        for (int i = 0; i < buttons.length; i++) {
            body.findViewById(buttons[i]).performClick();
            assertEquals(tools[i].getName(),
                    shadowOf(body).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void hipsHandlesDragApartAndOkHandsBackTheImage() {
        BodyActivity body = openBody(solid(300, 200, PHOTO));
        HipsActivity hips = openTool(body, R.id.btn_hips, HipsActivity.class);
        View left = hips.findViewById(R.id.leftpos), right = hips.findViewById(R.id.rightpos);
        float leftX = left.getX(), rightX = right.getX();
        // Coordinates are in the handle view's own space; moving the left handle 30 px right must
        // leave the right handle where it was.
        drag(left, 50, 50, 80, 50);
        idle();
        assertEquals(leftX + 30, left.getX(), 0.01f);
        assertEquals(rightX, right.getX(), 0.01f);

        hips.findViewById(R.id.ok).performClick();
        // The tool's output keeps its input's size.
        assertEquals(HipsActivity.inputBitmap.getWidth(), BitmapHolder.bitmap.getWidth());
        assertEquals(HipsActivity.inputBitmap.getHeight(), BitmapHolder.bitmap.getHeight());
        returnTo(body, hips);
    }

    @Test
    public void breastHandlesBothDragAndOkHandsBackTheImage() {
        BodyActivity body = openBody(solid(300, 200, PHOTO));
        BreastActivity breast = openTool(body, R.id.btn_breast, BreastActivity.class);
        FrameLayout frame = breast.findViewById(R.id.frame);
        DraggableHandle first = (DraggableHandle) frame.getChildAt(0);
        DraggableHandle second = (DraggableHandle) frame.getChildAt(1);
        // The first handle lies under the second one's full-size view.
        float x = first.getPosX(), y = first.getPosY();
        // The drag goes to the frame: the top handle returns false for a down off its image, so
        // the frame offers it to the handle beneath.
        drag(frame, x, y, x + 20, y + 10);
        assertEquals(x + 20, first.getPosX(), 0.01f);
        assertEquals(y + 10, first.getPosY(), 0.01f);
        x = second.getPosX();
        // The second handle moves 15 px left and stays on the same row.
        drag(frame, x, second.getPosY(), x - 15, second.getPosY());
        assertEquals(x - 15, second.getPosX(), 0.01f);

        breast.findViewById(R.id.ok).performClick();
        assertEquals(BreastActivity.sourceBitmap.getWidth(), BitmapHolder.bitmap.getWidth());
        assertEquals(BreastActivity.sourceBitmap.getHeight(), BitmapHolder.bitmap.getHeight());
        returnTo(body, breast);
    }

    @Test
    public void tallerStretchesTheBandBetweenTheLines() {
        BodyActivity body = openBody(solid(300, 400, PHOTO));
        TallActivity tall = openTool(body, R.id.btn_taller, TallActivity.class);
        CustomTallView view = tall.findViewById(R.id.custom_view);
        SeekBar slider = tall.findViewById(R.id.scale_verticle_range_bar);
        // The stretch slider starts at 25.
        assertEquals(25, slider.getProgress());
        RectF image = view.imageRect;
        float cx = image.centerX();
        drag(view, cx, Math.round(image.top + image.height() / 3), cx, image.top + 20);
        // The two lines go to 20 px below the image top and 20 + band below it. The band is the
        // image height minus 60, rounded down to a multiple of 4; a 400-high image gives 340.
        int band = ((int) image.height() - 60) / 4 * 4;
        drag(view, cx, Math.round(image.top + image.height() * 2 / 3), cx, image.top + 20 + band);

        slider.setProgress(50);
        view.requestLayout(); // a later layout pass keeps the stretch
        idle();
        tall.findViewById(R.id.imageView_Save).performClick();
        assertEquals((int) image.width(), BitmapHolder.bitmap.getWidth());
        // The saved bitmap keeps the image width and grows by a quarter of the band, e.g. 400 + 85
        // = 485.
        assertEquals((int) image.height() + band / 4, BitmapHolder.bitmap.getHeight());
        returnTo(body, tall);
    }

    /**
     * Counts the pixels in row y that match the photo colour exactly.
     */
    private static int reds(Bitmap b, int y) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            if (b.getPixel(x, y) == PHOTO) n++;
        }
        return n;
    }

    @Test
    public void slimNarrowsTheBandBetweenTheThumbs() {
        BodyActivity body = openBody(solid(200, 400, PHOTO));
        SlimActivity slim = openTool(body, R.id.btn_slim, SlimActivity.class);
        View left = slim.findViewById(R.id.thumbLeft), right = slim.findViewById(R.id.thumbRight);
        int width = slim.findViewById(R.id.imageView1).getWidth();
        // The face frame starts a quarter in; the thumbs must lie either side of it.
        int leftAt = ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin;
        // Each thumb is dragged from its current margin; leftSplit and rightSplit must then read
        // the dropped positions 10 and width - 60.
        drag(left, leftAt, 10, 10, 10);
        int rightAt = ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin;
        drag(right, rightAt, 10, width - 60, 10);
        assertEquals(10, SlimActivity.leftSplit);
        assertEquals(width - 60, SlimActivity.rightSplit);

        // btnSlim enters slim mode; setting the slider to 60 must show "60%" in the title.
        slim.findViewById(R.id.btnSlim).performClick();
        idle();
        ((SeekBar) slim.findViewById(R.id.seekBar1)).setProgress(60);
        assertEquals("60%", ((TextView) slim.findViewById(R.id.screen_title)).getText().toString());
        idle();
        View capture = slim.findViewById(R.id.rl_capture);
        slim.findViewById(R.id.btnApply).performClick();

        Bitmap result = BitmapHolder.bitmap;
        assertEquals(capture.getWidth() - 7, result.getWidth());
        assertEquals(capture.getHeight(), result.getHeight());
        // The middle row keeps the photo width less 15 slimmed pixels and the 7 trimmed pixels, so
        // no other colour is drawn inside the result.
        assertEquals(width - 15 - 7, reds(result, result.getHeight() / 2));
        returnTo(body, slim);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void slimHandsBackTheLandscapePhotoNarrowedWithoutBands() {
        // A landscape photo at xxhdpi, where the photo view is far wider than at mdpi.
        BodyActivity body = openBody(solid(1200, 900, PHOTO));
        SlimActivity slim = openTool(body, R.id.btn_slim, SlimActivity.class);
        View photo = slim.findViewById(R.id.imageView1);
        View left = slim.findViewById(R.id.thumbLeft), right = slim.findViewById(R.id.thumbRight);
        drag(left, ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin, 10, 10, 10);
        drag(right, ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin, 10, photo.getWidth() - 100, 10);
        slim.findViewById(R.id.btnSlim).performClick();
        idle();
        ((SeekBar) slim.findViewById(R.id.seekBar1)).setProgress(60);
        idle();
        slim.findViewById(R.id.btnApply).performClick();

        // The slim takes 15 px from the band and the capture's first 7 px.
        Bitmap result = BitmapHolder.bitmap;
        assertEquals(photo.getWidth() - 15 - 7, result.getWidth());
        assertEquals(photo.getHeight(), result.getHeight());
        int w = result.getWidth() - 1, h = result.getHeight() - 1;
        int[] corners = {result.getPixel(0, 0), result.getPixel(w, 0), result.getPixel(0, h), result.getPixel(w, h)};
        // Every corner is the photo colour, so no band of another colour is left at the edges.
        assertArrayEquals(new int[]{PHOTO, PHOTO, PHOTO, PHOTO}, corners);
    }

    /**
     * Width of the bitmap shown in the image view with the given id.
     */
    private static int shownWidth(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void slimWithoutDraggingCutsAtTheThumbsAndKeepsAPixelOfANarrowBand() {
        SlimActivity.rightSplit = 180; // left by an earlier session
        BodyActivity body = openBody(solid(100, 400, PHOTO));
        SlimActivity slim = openTool(body, R.id.btn_slim, SlimActivity.class);
        int width = slim.findViewById(R.id.imageView1).getWidth();
        slim.findViewById(R.id.btnSlim).performClick();
        assertEquals(width / 3, shownWidth(slim, R.id.ivTop));
        assertEquals(width / 2 - width / 3, shownWidth(slim, R.id.ivCenter));
        // The cuts fall at a third and a half of the photo width, not at the stale 180; e.g. width
        // 120 gives 40 and 20, a band under 25 px.
        assertTrue(width / 2 - width / 3 < 25);
        ((SeekBar) slim.findViewById(R.id.seekBar1)).setProgress(100);
        // At 100% the narrow band keeps one pixel instead of vanishing.
        assertEquals(1, shownWidth(slim, R.id.ivCenter));
    }

    @Test
    public void slimKeepsTheFaceWhereItsFrameStands() {
        SlimActivity.cropTop = 0; // as on a fresh start: the frame has not been dragged yet
        BodyActivity body = openBody(solid(200, 400, PHOTO));
        SlimActivity slim = openTool(body, R.id.btn_slim, SlimActivity.class);
        View left = slim.findViewById(R.id.thumbLeft), right = slim.findViewById(R.id.thumbRight);
        drag(left, ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin, 10, 10, 10);
        // The right thumb is dropped 10 px right of the face frame's right crop edge.
        drag(right, ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin, 10, SlimActivity.cropRight + 10, 10);
        slim.findViewById(R.id.btnSlim).performClick();

        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams)
                slim.findViewById(R.id.tiv).findViewById(R.id.view).getLayoutParams();
        FrameLayout.LayoutParams kept = (FrameLayout.LayoutParams)
                slim.findViewById(R.id.imageViewFace).getLayoutParams();
        // The kept face image must take the frame's left, top and height.
        assertEquals(frame.leftMargin, kept.leftMargin);
        assertEquals(frame.topMargin, kept.topMargin);
        assertEquals(frame.height, kept.height);
    }

    @Test
    public void slimWithTheThumbsCrossedShowsTheErrorAndLeavesSlimMode() {
        BodyActivity body = openBody(solid(200, 400, PHOTO));
        SlimActivity slim = openTool(body, R.id.btn_slim, SlimActivity.class);
        View left = slim.findViewById(R.id.thumbLeft), right = slim.findViewById(R.id.thumbRight);
        View face = slim.findViewById(R.id.tiv).findViewById(R.id.view);
        int rightAt = ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin;
        // The right thumb moves to 10 px left of the face frame's right crop edge.
        drag(right, rightAt, 10, SlimActivity.cropRight - 10, 10);
        // Moving the face frame right lets the left thumb pass the right one.
        drag(face, 100, 100, 250, 100);
        int leftAt = ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin;
        // The left thumb goes 35 px left of the moved frame's left edge, which now lies past the
        // right thumb.
        drag(left, leftAt, 10, SlimActivity.cropLeft - 35, 10);
        assertTrue(SlimActivity.leftSplit > SlimActivity.rightSplit);

        // With the splits crossed, the slim shows the error toast and stays open: apply is hidden,
        // rlApply is shown and the editor panel is gone.
        slim.findViewById(R.id.btnSlim).performClick();
        assertEquals(slim.getString(R.string.dial_slim_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, slim.findViewById(R.id.btnApply).getVisibility());
        assertEquals(View.VISIBLE, slim.findViewById(R.id.rlApply).getVisibility());
        assertEquals(View.GONE, slim.findViewById(R.id.llEditor).getVisibility());
        assertFalse(slim.isFinishing());
    }

    @Test
    public void tattooAddsFadesDeletesAndSavesTheComposite() {
        BodyActivity body = openBody(solid(300, 400, GREY));
        TattooActivity tattoo = openTool(body, R.id.btn_tattoo, TattooActivity.class);
        FrameLayout frame = tattoo.findViewById(R.id.frame);
        RecyclerView list = tattoo.findViewById(R.id.tattoos_list);
        // Opens the sticker list; idling lets the list bind its items before one is tapped.
        tattoo.findViewById(R.id.stickers).performClick();
        idle();
        list.getChildAt(1).performClick(); // square_blue.png
        idle();
        // The tap adds one StickerView to the frame.
        assertEquals(1, frame.getChildCount());

        // The delete corner sits at the sticker's top-left; the 64 px tattoo starts centred.
        StickerView sticker = (StickerView) frame.getChildAt(0);
        // For a view 300 wide the corner sits at x = 118; tapping within reach of the delete icon
        // must leave the frame empty.
        float cornerX = (sticker.getWidth() - 64) / 2f, cornerY = (sticker.getHeight() - 64) / 2f;
        touch(frame, MotionEvent.ACTION_DOWN, cornerX, cornerY);
        touch(frame, MotionEvent.ACTION_UP, cornerX, cornerY);
        assertEquals(0, frame.getChildCount());

        list.getChildAt(1).performClick();
        idle();
        sticker = (StickerView) frame.getChildAt(0);
        tattoo.findViewById(R.id.alpha).performClick();
        SeekBar alpha = tattoo.findViewById(R.id.alpha_seek);
        // The opacity slider starts at 100; moving it to 40 must set the sticker's opacity to 0.4.
        assertEquals(100, alpha.getProgress());
        alpha.setProgress(40);
        assertEquals(0.4f, sticker.getOpacity(), 1e-6f);

        View saved = tattoo.findViewById(R.id.save_lay);
        tattoo.findViewById(R.id.ok).performClick();
        Bitmap result = BitmapHolder.bitmap;
        assertEquals(saved.getWidth(), result.getWidth());
        assertEquals(saved.getHeight(), result.getHeight());
        // A pixel near the edge, away from the centred sticker, keeps the background grey.
        assertEquals(GREY, result.getPixel(2, 2));
        int mixed = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
        // The centre blends 40% sticker with 60% grey 0x80 in each channel, within 2 for rounding;
        // e.g. 0.4 * 25 + 0.6 * 128 is 86.8, so 87.
        assertEquals(Math.round(0.4f * 0x19 + 0.6f * 0x80), Color.red(mixed), 2);
        assertEquals(Math.round(0.4f * 0xD2 + 0.6f * 0x80), Color.blue(mixed), 2);
        returnTo(body, tattoo);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void tattooKeepsTheLoadedSizeWithTheListAndOpacityPanelOpen() {
        BodyActivity body = openBody(solid(900, 1600, GREY));
        TattooActivity tattoo = openTool(body, R.id.btn_tattoo, TattooActivity.class);
        View saved = tattoo.findViewById(R.id.save_lay);
        // Size before the panels open; opening the list and the opacity panel must not change the
        // size of the saved composite.
        int width = saved.getWidth(), height = saved.getHeight();
        tattoo.findViewById(R.id.stickers).performClick();
        idle();
        tattoo.findViewById(R.id.alpha).performClick();
        idle();
        tattoo.findViewById(R.id.ok).performClick();
        assertEquals(width, BitmapHolder.bitmap.getWidth());
        assertEquals(height, BitmapHolder.bitmap.getHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void newStickerMovesByItsMiddleAndIsDeletedFromItsTopLeftCorner() {
        BodyActivity body = openBody(solid(300, 400, GREY));
        TattooActivity tattoo = openTool(body, R.id.btn_tattoo, TattooActivity.class);
        FrameLayout frame = tattoo.findViewById(R.id.frame);
        tattoo.findViewById(R.id.stickers).performClick();
        idle();
        ((RecyclerView) tattoo.findViewById(R.id.tattoos_list)).getChildAt(1).performClick();
        idle();
        // Starts at the frame's centre, where the new sticker lies, and drags it by (300, 200).
        int x = frame.getWidth() / 2, y = frame.getHeight() / 2;
        drag(frame, x, y, x + 300, y + 200);
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(shot));
        int blue = shot.getPixel(x + 300, y + 200);
        assertEquals(1, frame.getChildCount());
        // The moved sticker's pixel has blue channel 0xD2, and its old spot is left transparent.
        assertEquals(0xD2, Color.blue(blue));
        assertEquals(0, shot.getPixel(x, y));

        // Walks up-left from its middle to the delete handle drawn on its top-left corner.
        int d = 0;
        while (shot.getPixel(x + 300 - d, y + 200 - d) == blue) d++;
        // The walk stops at the first pixel that is not the sticker's colour, i.e. on the frame or
        // the icon at its top-left corner, and a tap there must delete it.
        touch(frame, MotionEvent.ACTION_DOWN, x + 300 - d, y + 200 - d);
        touch(frame, MotionEvent.ACTION_UP, x + 300 - d, y + 200 - d);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void saveOpensTheViewerUntilTheFreeSavesAreUsedThenThePurchaseScreen() {
        Robolectric.buildContentProvider(GalleryTest.MediaStoreProvider.class).create("media");
        ReshapeMe app = (ReshapeMe) RuntimeEnvironment.getApplication();
        // Six saves on fresh body screens share one application and its free-use counter.
        for (int save = 1; save <= 6; save++) {
            // After the fifth save is refused, the full version is bought.
            if (save == 6) app.getBillingManager().setPurchased(ReshapeMe.functionSku, true);
            BodyActivity body = openBody(solid(300, 400, PHOTO));
            body.findViewById(R.id.saveTop).performClick();
            Intent next = shadowOf(body).getNextStartedActivity();
            // Saves 1 to 4 and the bought save 6 open the viewer with a path and close the body
            // screen. Save 5 is refused: it opens the purchase screen with the limit toast and
            // stays open.
            if (save != 5) {
                assertEquals(FileActivity.class.getName(), next.getComponent().getClassName());
                assertNotNull(next.getStringExtra("path"));
                assertTrue(body.isFinishing());
            } else {
                assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(body.getString(R.string.iap_limit), ShadowToast.getTextOfLatestToast());
                assertFalse(body.isFinishing());
            }
        }
    }
}
