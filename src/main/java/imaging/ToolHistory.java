/*
 * Loads bitmaps in two ways. loadAsync decodes a file from the activity's files directory on a new
 * thread and hands the result, with the caller's two step numbers, to a listener on the UI thread;
 * a read failure delivers null. loadOriented decodes a file path synchronously and shrinks it so
 * its longer side is at most 1500 pixels. It then rotates the bitmap by its EXIF orientation and
 * returns a mutable ARGB_8888 copy.
 */
package imaging;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ToolHistory {
    /**
     * A null bitmap means decoding produced nothing, either from an IOException or from data
     * BitmapFactory could not decode.
     */
    public interface HistoryListener {
        void onLoaded(Bitmap bitmap, int fromStep, int toStep);
    }

    /**
     * Decodes on a new thread and calls the listener on the UI thread. The two step numbers are
     * passed through unchanged.
     */
    public static void loadAsync(int fromStep, int toStep, String fileName, HistoryListener listener, Activity context) {
        // Each call starts its own thread, so results of several calls can arrive in any order;
        // the step numbers let the listener tell them apart.
        new Thread(new LoadTask(context, fileName, listener, fromStep, toStep)).start();
    }

    static void decodeAndDeliver(Activity context, String fileName, HistoryListener listener, int fromStep, int toStep) {
        try {
            // fileName is resolved relative to the activity's private files directory.
            File file = new File(context.getFilesDir(), fileName);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            Bitmap loadedImage;
            // try-with-resources closes the stream. A missing file throws FileNotFoundException,
            // an IOException, which takes the failure path.
            try (FileInputStream in = new FileInputStream(file)) {
                loadedImage = BitmapFactory.decodeStream(in, null, options);
            }

            // If decodeStream returns null, it is still delivered through the success path, so the
            // listener receives null as it would on failure.
            context.runOnUiThread(new SuccessDelivery(listener, loadedImage, fromStep, toStep));
        } catch (IOException e) {
            // Only IOException is caught; any other exception thrown on the worker thread is not
            // delivered to the listener.
            context.runOnUiThread(new FailureDelivery(listener, fromStep, toStep));
        }
    }

    public static Bitmap loadOriented(String filePath) {
        Bitmap loadedImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        try {
            ExifInterface exif = new ExifInterface(new File(filePath).getAbsolutePath());

            // A missing tag counts as normal, and mirrored or transposed orientations also leave
            // the angle at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            loadedImage = BitmapFactory.decodeFile(filePath, options);
            // Returns null when the file cannot be decoded at all.
            if (loadedImage == null) return null;
            int maxSize = 1500;
            int width = loadedImage.getWidth();
            int height = loadedImage.getHeight();
            // Example: 3000x2000 gives ratio 0.5, so the bitmap becomes 1500x1000; the compound
            // assignments truncate each product to an int.
            if (Math.max(width, height) > maxSize){
                float ratio = (float) maxSize / Math.max(width, height);
                width *= ratio;
                height *= ratio;
                Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, width, height, true);
                loadedImage.recycle();
                loadedImage = scaledImage;
            }

            Bitmap rotatedImage = loadedImage;
            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                // width and height hold the scaled size, so they cover the whole current bitmap.
                // For 90 or 270 degrees the result has its sides swapped.
                rotatedImage = Bitmap.createBitmap(loadedImage, 0, 0, width, height, matrix, true);
                loadedImage.recycle();
                loadedImage = rotatedImage;
            }

            if (rotatedImage != null) {
                if (!rotatedImage.isMutable()) {
                    Bitmap bmp = rotatedImage.copy(Bitmap.Config.ARGB_8888, true);
                    rotatedImage.recycle();
                    rotatedImage = bmp;
                }
            } else return BitmapFactory.decodeFile(filePath, options);
            // The result is always a new mutable ARGB_8888 copy.
            return rotatedImage.copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            e.printStackTrace();
            // When reading EXIF data fails, the file is decoded without downscaling or rotation.
            return BitmapFactory.decodeFile(filePath, options);
        }
    }

    /**
     * Runs on the worker thread started by loadAsync; it holds the arguments for decodeAndDeliver.
     */
    public static final class LoadTask implements Runnable {
        private final Activity activity;
        private final String fileName;
        private final HistoryListener callback;
        private final int fromStep;
        private final int toStep;

        public LoadTask(Activity activity, String fileName, HistoryListener callback, int fromStep, int toStep) {
            this.activity = activity;
            this.fileName = fileName;
            this.callback = callback;
            this.fromStep = fromStep;
            this.toStep = toStep;
        }

        @Override
        public final void run() {
            decodeAndDeliver(activity, fileName, callback, fromStep, toStep);
        }
    }

    /**
     * Posted to the UI thread so the listener is called there with the decoded bitmap.
     */
    public static final class SuccessDelivery implements Runnable {
        private final HistoryListener callback;
        private final Bitmap bitmap;
        private final int fromStep;
        private final int toStep;

        public SuccessDelivery(HistoryListener callback, Bitmap bitmap, int fromStep, int toStep) {
            this.callback = callback;
            this.bitmap = bitmap;
            this.fromStep = fromStep;
            this.toStep = toStep;
        }

        @Override
        public final void run() {
            deliverBitmap(callback, bitmap, fromStep, toStep);
        }
    }

    /**
     * Posted to the UI thread after an IOException; it reports failure to the listener.
     */
    public static final class FailureDelivery implements Runnable {
        private final HistoryListener callback;
        private final int fromStep;
        private final int toStep;

        public FailureDelivery(HistoryListener callback, int fromStep, int toStep) {
            this.callback = callback;
            this.fromStep = fromStep;
            this.toStep = toStep;
        }

        @Override
        public final void run() {
            deliverError(callback, fromStep, toStep);
        }
    }

    static void deliverBitmap(HistoryListener listener, Bitmap bitmap, int fromStep, int toStep) {
        listener.onLoaded(bitmap, fromStep, toStep);
    }

    /**
     * Failure is reported through the same onLoaded callback as success, with a null bitmap.
     */
    static void deliverError(HistoryListener listener, int fromStep, int toStep) {
        listener.onLoaded(null, fromStep, toStep);
    }
}
