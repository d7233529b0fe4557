package com.google.mediapipe.framework;

/** Stand-in for MediaPipe's PacketGetter (its natives can't run here). */
public final class PacketGetter {
    private PacketGetter() {
    }

    public static int getInt32(Packet packet) {
        return (Integer) packet.get();
    }
}
