/*
 * Draws a bitmap into a new bitmap of a requested size using a source rectangle from cropRect and
 * a destination rectangle from fitRect. In CROP mode the destination is the full output and the
 * source is a centred slice of the input with the output's aspect ratio. In FIT mode the source is
 * the whole input and the destination is the largest box with the input's aspect ratio, anchored
 * at the top-left of the output.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {
    public enum ScaleMode {
        CROP, FIT
    }

    public static Rect fitRect(int inputWidth, int inputHeight, int outputWidth, int outputHeight, ScaleMode mode) {
        if (mode != ScaleMode.FIT) {
            return new Rect(0, 0, outputWidth, outputHeight);
        }

        float ratio = (float) inputWidth / inputHeight;
        float desired = (float) outputWidth / outputHeight;

        // Example: input 400x200 with output 300x300 gives ratio 2 > desired 1, so the result is
        // Rect(0,0,300,150).
        if (ratio > desired) {
            return new Rect(0, 0, outputWidth, (int) (outputWidth / ratio));
        }

        return new Rect(0, 0, (int) (outputHeight * ratio), outputHeight);
    }

    public static Rect cropRect(int inputWidth, int inputHeight, int outputWidth, int outputHeight, ScaleMode mode) {
        if (mode != ScaleMode.CROP) {
            return new Rect(0, 0, inputWidth, inputHeight);
        }

        float ratio = (float) outputWidth / outputHeight;
        float actual = (float) inputWidth / inputHeight;

        // Example: input 400x200 with output 100x100 gives actual 2 > ratio 1, so width is 200, dx
        // is 100, and the source is Rect(100,0,300,200).
        if (actual > ratio) {
            int width = (int) (inputHeight * ratio);
            int dx = (inputWidth - width) / 2;
            return new Rect(dx, 0, width + dx, inputHeight);
        }

        int height = (int) (inputWidth / ratio);
        int dy = (inputHeight - height) / 2;
        return new Rect(0, dy, inputWidth, height + dy);
    }

    public static Bitmap scaleBitmap(Bitmap input, int outputWidth, int outputHeight, ScaleMode mode) {
        Rect src = cropRect(input.getWidth(), input.getHeight(), outputWidth, outputHeight, mode);
        Rect dest = fitRect(input.getWidth(), input.getHeight(), outputWidth, outputHeight, mode);

        // The new bitmap takes the destination's size, so in FIT mode one side can be smaller than
        // requested, for example 300x150 instead of 300x300.
        Bitmap newImage = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_8888);

        Canvas can = new Canvas(newImage);
        can.drawBitmap(input, src, dest, new Paint(Paint.FILTER_BITMAP_FLAG));

        return newImage;
    }
}
