package data;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Hands images and the chosen editor between screens.
 */
public class BitmapHolder {
    /**
     * Static fields are shared by every screen in the process. They keep their values until
     * overwritten or the process ends.
     */
    public static Bitmap bitmap;
    public static Uri imageUri;
    public static int width;
    public static int height;
    /** The editor mode: "face", "body" or "hair". */
    public static String mode;
    /** True while SlimActivity is selecting, so SingleFingerView publishes its crop frame. */
    public static boolean cropMode;
}
