package camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

/**
 * Puts the camera's frames into the graph's input. A GPU renderer would draw the camera texture
 * into a frame of the set size in the GL context of glHandle; there is no GPU here, so it takes
 * the frame the preview texture carries (CameraInput.PreviewTexture) and scales it to that size.
 * Like a GL texture, the camera's rows come bottom first unless flipped; the preview bitmaps are
 * already top first, so a flipped renderer sends them as they are and an unflipped one upside down.
 */
public class ExternalTextureRenderer {
    private MediapipeGraph graph;
    private SurfaceTexture texture;
    private boolean flipped;

    public ExternalTextureRenderer(long glHandle) {
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void attachGraph(MediapipeGraph graph) {
        this.graph = graph;
    }

    public void setup(SurfaceTexture texture, int width, int height) {
        this.texture = texture;
        // Only a CameraInput.PreviewTexture works here; any other texture fails the cast on its
        // first frame.
        texture.setOnFrameAvailableListener(t -> {
            Bitmap frame = ((CameraInput.PreviewTexture) t).getFrame();
            Matrix matrix = new Matrix();
            // A negative y factor turns the frame upside down. A 480x640 frame into 240x320 scales
            // by 0.5 on both axes.
            matrix.setScale((float) width / frame.getWidth(), (flipped ? 1f : -1f) * height / frame.getHeight());
            // The texture's nanosecond time is divided by 1000 to give the microseconds that
            // MediaPipe timestamps use.
            graph.addFrame(Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true),
                    t.getTimestamp() / 1000);
        });
    }

    /**
     * Stops frames from reaching the graph. Before setup it does nothing.
     */
    public void close() {
        if (texture != null) texture.setOnFrameAvailableListener(null);
    }
}
