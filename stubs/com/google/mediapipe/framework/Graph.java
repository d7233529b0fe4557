package com.google.mediapipe.framework;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for MediaPipe's Graph. MediaPipe's natives, its GPU calculators and the
 * hair-segmentation model can't run here, so this graph runs no calculators. From the binary
 * graph config it reads the graph's stream names (CalculatorGraphConfig's input_stream = 10 and
 * output_stream = 15). As in MediaPipe, packets on an input stream must come with rising
 * timestamps, and a timestamp is processed once every input stream has a packet at it. Processing
 * passes the frame (the packet of the first input stream) unchanged to every output stream.
 * Callbacks added on an input stream see each packet that goes into it.
 */
public class Graph {
    private final List<String> inputStreams = new ArrayList<>();
    private final List<String> outputStreams = new ArrayList<>();
    private final Map<String, List<PacketCallback>> callbacks = new HashMap<>();
    private final Map<String, Long> lastTimestamps = new HashMap<>();
    private final TreeMap<Long, Map<String, Object>> waiting = new TreeMap<>();

    public synchronized void loadBinaryGraph(byte[] config) {
        ByteBuffer in = ByteBuffer.wrap(config);
        while (in.hasRemaining()) {
            long key = readVarint(in);
            int field = (int) (key >>> 3);
            // MediaPipe parses any CalculatorGraphConfig; this stub throws on a field that is not
            // length-delimited and silently skips other length-delimited fields, nodes included.
            if ((key & 7) != 2) throw new IllegalArgumentException("Graph config field " + field + " is not read here");
            byte[] bytes = new byte[(int) readVarint(in)];
            in.get(bytes);
            if (field == 10) inputStreams.add(new String(bytes, StandardCharsets.UTF_8));
            if (field == 15) outputStreams.add(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static long readVarint(ByteBuffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) return value;
        }
    }

    public synchronized void addPacketCallback(String stream, PacketCallback callback) {
        if (!inputStreams.contains(stream) && !outputStreams.contains(stream)) {
            throw new IllegalArgumentException("No stream " + stream + " in the graph");
        }
        callbacks.computeIfAbsent(stream, s -> new ArrayList<>()).add(callback);
    }

    public SurfaceOutput addSurfaceOutput(String stream) {
        SurfaceOutput output = new SurfaceOutput();
        addPacketCallback(stream, output::show);
        return output;
    }

    /** The graph takes its own hold on the packet's value: the caller still releases its packet. */
    public synchronized void addPacketToInputStream(String stream, Packet packet, long timestamp) {
        if (!inputStreams.contains(stream)) throw new IllegalArgumentException("No input stream " + stream);
        Long last = lastTimestamps.get(stream);
        if (last != null && timestamp <= last) {
            // Out-of-order timestamps throw IllegalStateException here; MediaPipe reports them as
            // MediaPipeException.
            throw new IllegalStateException("Timestamp " + timestamp + " on " + stream + " is not after " + last);
        }
        lastTimestamps.put(stream, timestamp);
        Object value = packet.get();
        deliver(stream, value, timestamp);
        Map<String, Object> inputs = waiting.computeIfAbsent(timestamp, t -> new HashMap<>());
        inputs.put(stream, value);
        if (inputs.size() < inputStreams.size()) return;
        // An older timestamp still missing packets can't complete any more: every stream is past it.
        waiting.headMap(timestamp, true).clear();
        Object frame = inputs.get(inputStreams.get(0));
        for (String output : outputStreams) deliver(output, frame, timestamp);
    }

    private void deliver(String stream, Object value, long timestamp) {
        for (PacketCallback callback : callbacks.getOrDefault(stream, Collections.emptyList())) {
            Packet packet = new Packet(value, timestamp);
            callback.process(packet);
            packet.release();
        }
    }
}
