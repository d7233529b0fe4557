package com.google.mediapipe.framework;

/**
 * Stand-in for MediaPipe's Packet, a Java handle on a native packet. MediaPipe's natives can't run
 * here, so the packet holds its value in Java. Like the native payload, the value is shared by the
 * packets made from it and never changed; release() drops this handle's hold on it.
 */
public class Packet {
    /** MediaPipe's Timestamp::Unset, for packets not yet in a stream. */
    static final long UNSET = Long.MIN_VALUE;

    private Object value;
    private final long timestamp;

    Packet(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    Object get() {
        if (value == null) throw new IllegalStateException("Packet was released");
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void release() {
        value = null;
    }
}
