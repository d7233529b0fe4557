package imaging;

import android.graphics.Bitmap;
import android.os.SystemClock;

import camera.MediapipeGraph;

/**
 * Puts still frames into the graph's input stream, timestamped with the clock in microseconds and
 * always after the last one. A GPU renderer would upload them as textures in the GL context of
 * glHandle; there is no GPU here, so the bitmaps go in as they are.
 */
public class ImageRenderer {
    private MediapipeGraph graph;
    private long timestamp;

    public ImageRenderer(long glHandle) {
    }

    public void attachGraph(MediapipeGraph graph) {
        this.graph = graph;
    }

    public void render(Bitmap frame) {
        // Each timestamp is strictly after the last. If the clock reads 5000 µs again after 5000,
        // the frame gets 5001.
        timestamp = Math.max(timestamp + 1, SystemClock.elapsedRealtimeNanos() / 1000);
        // Only valid between attachGraph and release. Outside that, graph is null.
        graph.addFrame(frame, timestamp);
    }

    public void release() {
        graph = null;
    }
}
