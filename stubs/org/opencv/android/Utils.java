// Stand-in for OpenCV's Android glue org.opencv.android.Utils (needs Android natives). Copies the
// raw (premultiplied) pixels of ARGB_8888 bitmaps to and from 8-bit Mats with the real OpenCV, in
// RGBA channel order as on Android, also where the bitmap memory is BGRA (Robolectric on a desktop).
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {
    private static final boolean BGRA_MEMORY = isBgraMemory();

    /** Fills mat with the bitmap's pixels as CV_8UC4 RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        byte[] pixels = new byte[checkedSize(bmp)];
        bmp.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels);
        if (BGRA_MEMORY)
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2RGBA);
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth())
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        int channels = mat.channels();
        Mat raw = mat;
        if (channels != 4 || BGRA_MEMORY) {
            raw = new Mat();
            Imgproc.cvtColor(mat, raw, channels == 1 ? Imgproc.COLOR_GRAY2RGBA
                    : channels == 3 ? (BGRA_MEMORY ? Imgproc.COLOR_RGB2BGRA : Imgproc.COLOR_RGB2RGBA)
                    : Imgproc.COLOR_RGBA2BGRA);
        }
        byte[] pixels = new byte[checkedSize(bmp)];
        raw.get(0, 0, pixels);
        if (raw != mat)
            raw.release();
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }

    private static int checkedSize(Bitmap bmp) {
        // The real Utils also takes RGB_565 bitmaps; this stub only takes ARGB_8888.
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Only ARGB_8888 bitmaps are supported");
        return bmp.getWidth() * bmp.getHeight() * 4;
    }

    /** Android keeps ARGB_8888 as R, G, B, A bytes; a desktop Skia keeps B, G, R, A. */
    private static boolean isBgraMemory() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(Color.RED);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(buffer);
        probe.recycle();
        return buffer.get(0) == 0;
    }
}
