package camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;
import com.google.mediapipe.framework.SurfaceOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads a MediaPipe graph from the app's assets and feeds it: the renderers' frames go into its GPU
 * input stream, each after the timestamp listeners have sent their packets for its timestamp, and
 * its GPU output stream is shown on the surface output.
 */
public class MediapipeGraph {
    /** Told each frame's timestamp just before the frame goes in. */
    public interface TimestampListener {
        void onTimestamp(long timestamp);
    }

    /** Sends packets into the graph's input streams. */
    public class InputSender {
        public void send(String stream, Packet packet, long timestamp) {
            graph.addPacketToInputStream(stream, packet, timestamp);
        }
    }

    private final Graph graph = new Graph();
    private final AndroidPacketCreator packetCreator = new AndroidPacketCreator();
    private final InputSender inputSender = new InputSender();
    /**
     * Insertion order means listeners are told in the order they were added, and the set drops
     * duplicates.
     */
    private final Set<TimestampListener> timestampListeners = new LinkedHashSet<>();
    /**
     * One surface output per stream name, so going back to an earlier output stream reuses its
     * output instead of adding another.
     */
    private final Map<String, SurfaceOutput> surfaceOutputs = new HashMap<>();
    private SurfaceOutput surfaceOutput;
    private String inputStream;

    public MediapipeGraph(Context context, String graphAsset) {
        try (InputStream in = context.getAssets().open(graphAsset)) {
            ByteArrayOutputStream config = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream. A 0 could come only from an empty buffer,
            // which the 4096-byte buffer rules out.
            for (int n; (n = in.read(buffer)) > 0; ) config.write(buffer, 0, n);
            // The whole asset is read before loading, since loadBinaryGraph takes the complete
            // config as one byte array.
            graph.loadBinaryGraph(config.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read graph " + graphAsset, e);
        }
    }

    /**
     * Frames go into inputStream from now on, and outputStream is shown on the surface output. The
     * graph's GPU work would share textures with the GL context of contextHandle; there is no GPU
     * here.
     */
    public void setGpuInput(long contextHandle, String inputStream, String outputStream) {
        this.inputStream = inputStream;
        // The old output is detached from its surface first, so only the current stream draws.
        if (surfaceOutput != null) surfaceOutput.setSurface(null);
        surfaceOutput = surfaceOutputs.computeIfAbsent(outputStream, graph::addSurfaceOutput);
    }

    /** A listener added twice is told once. */
    public void addTimestampListener(TimestampListener listener) {
        timestampListeners.add(listener);
    }

    public SurfaceOutput getSurfaceOutput() {
        return surfaceOutput;
    }

    public void addPacketCallback(String stream, PacketCallback callback) {
        graph.addPacketCallback(stream, callback);
    }

    public AndroidPacketCreator getPacketCreator() {
        return packetCreator;
    }

    public InputSender getInputSender() {
        return inputSender;
    }

    /** Puts a frame into the GPU input stream at the timestamp, after telling the listeners. */
    public void addFrame(Bitmap frame, long timestamp) {
        // Listeners run first so that their packets for this timestamp go in before the frame.
        // Each input stream needs increasing timestamps.
        for (TimestampListener listener : timestampListeners) listener.onTimestamp(timestamp);
        Packet packet = packetCreator.createRgbaImageFrame(frame);
        // setGpuInput must have set inputStream before the first frame arrives.
        inputSender.send(inputStream, packet, timestamp);
        // This method created the packet, so it releases it once the packet has been sent.
        packet.release();
    }
}
