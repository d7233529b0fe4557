/*
 * Tests how photos are loaded and how scale rectangles are computed, with Robolectric supplying
 * Bitmap, Canvas and EXIF. writeJpeg builds a two-colour JPEG with a chosen EXIF orientation, and
 * ToolHistory.loadOriented reads it back so the test can check rotation, size cap and mutability.
 * Bytes that are not an image must load as null. The scaler test also checks that each rect method
 * gives a full rectangle when called with the other's mode.
 */
package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    /** Writes a JPEG whose left half is red and right half blue, with the given EXIF orientation. */
    public static File writeJpeg(int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // The clip limits the second drawColor to the left half: red covers x below width/2 and
        // blue stays on the right.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag goes in after compress, since compress writes none; saveAttributes
        // rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void loadOrientedRotatesAndCapsTheLongerSide() throws IOException {
        File file = writeJpeg(2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);

        Bitmap loaded = ToolHistory.loadOriented(file.getPath());

        // Rotating 2000x1000 gives 1000x2000, and capping the longer side at 1500 scales it by
        // 0.75 to 750x1500.
        assertEquals(750, loaded.getWidth());
        assertEquals(1500, loaded.getHeight());
        assertTrue(loaded.isMutable());
        // Turned a quarter clockwise: the red left half is now on top.
        assertTrue(Color.red(loaded.getPixel(375, 300)) > 200);
        // The lower half came from the blue right half.
        assertTrue(Color.blue(loaded.getPixel(375, 1200)) > 200);
    }

    @Test
    public void loadOrientedGivesNullForAFileThatIsNoImage() throws IOException {
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "not a picture".getBytes());

        assertNull(ToolHistory.loadOriented(file.getPath()));
    }

    @Test
    public void bitmapScalerFollowsItsExamples() {
        // FIT scales 2000x1000 by 0.25 so the width fits 500, giving 500x250.
        assertEquals(new Rect(0, 0, 500, 250),
                BitmapScaler.fitRect(2000, 1000, 500, 500, BitmapScaler.ScaleMode.FIT));
        // The 1:1 target takes a 1000x1000 square at full height, centred in 2000 columns: x runs
        // from 500 to 1500.
        assertEquals(new Rect(500, 0, 1500, 1000),
                BitmapScaler.cropRect(2000, 1000, 500, 500, BitmapScaler.ScaleMode.CROP));
        assertEquals(new Rect(0, 0, 500, 500),
                BitmapScaler.fitRect(2000, 1000, 500, 500, BitmapScaler.ScaleMode.CROP));
        assertEquals(new Rect(0, 0, 2000, 1000),
                BitmapScaler.cropRect(2000, 1000, 500, 500, BitmapScaler.ScaleMode.FIT));
    }
}
