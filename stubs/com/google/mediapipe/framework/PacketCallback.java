package com.google.mediapipe.framework;

/**
 * Stand-in for MediaPipe's PacketCallback (natives can't run here): gets each packet of the graph
 * stream it was added to. The packet is valid only during the call.
 */
public interface PacketCallback {
    void process(Packet packet);
}
