package imaging;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import com.melnerex.reshapeme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an edited image as a new JPEG in the public pictures folder and adds it to the media
 * store, so the gallery lists it.
 */
public class BitmapSaver {
    /** Returns the saved file's absolute path, or null if it could not be written. */
    public static String save(Context context, Bitmap bitmap) {
        // The folder name comes from a string resource and sits under the public Pictures
        // directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.photoFolder));
        try {
            // The result of mkdirs is not checked. If the folder is missing, createTempFile throws
            // and null is returned.
            dir.mkdirs();
            // createTempFile adds a unique part between prefix and suffix. Two saves in the same
            // millisecond still get different files.
            File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                // 95 is the JPEG quality on a 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ContentValues values = new ContentValues();
            values.put(Media.DATA, file.getAbsolutePath());
            values.put(Media.MIME_TYPE, "image/jpeg");
            // DATE_ADDED is in seconds, hence the division of milliseconds by 1000.
            values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
