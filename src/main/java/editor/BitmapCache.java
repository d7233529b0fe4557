package editor;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/** Named bitmaps shared by the stretch screen and its views. */
public class BitmapCache {
    /**
     * One instance per process. Every method locks it, so calls from different threads do not
     * interleave.
     */
    private static final BitmapCache INSTANCE = new BitmapCache();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        // Putting an existing key replaces its bitmap.
        bitmaps.put(key, bitmap);
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    /** Forgets every entry; the bitmaps themselves are left alone, as callers may still show them. */
    public synchronized void clear() {
        bitmaps.clear();
    }
}
