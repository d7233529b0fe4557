package imaging;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays a photo as a video: decodes it upright (ToolHistory.loadOriented) and, once it has a
 * renderer, hands it the photo as a frame ten times a second until stopped. A file that doesn't
 * decode gives no frames.
 */
public class ImageSource {
    private static final long FRAME_INTERVAL_MS = 100;

    private final Bitmap image;
    /**
     * Frames are rendered on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageRenderer renderer;
    private final Runnable sendFrame = new Runnable() {
        @Override
        public void run() {
            // renderer is set before the first post, in setRenderer.
            renderer.render(image);
            // Reposting itself every 100 ms gives ten frames a second until the callbacks are
            // removed.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public ImageSource(String path) {
        image = ToolHistory.loadOriented(path);
    }

    public void setRenderer(ImageRenderer renderer) {
        this.renderer = renderer;
        // Removing the callbacks first keeps a single loop running when the renderer is replaced.
        handler.removeCallbacks(sendFrame);
        if (image != null) handler.post(sendFrame);
    }

    public void stop() {
        handler.removeCallbacks(sendFrame);
    }
}
