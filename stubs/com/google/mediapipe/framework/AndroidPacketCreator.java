package com.google.mediapipe.framework;

import android.graphics.Bitmap;

/**
 * Stand-in for MediaPipe's AndroidPacketCreator (its natives can't run here): makes packets that
 * hold their value in Java. Like the real one, a frame packet holds its own RGBA copy of the bitmap.
 */
public class AndroidPacketCreator {
    public Packet createInt(int value) {
        return new Packet(value, Packet.UNSET);
    }

    public Packet createRgbaImageFrame(Bitmap bitmap) {
        return new Packet(bitmap.copy(Bitmap.Config.ARGB_8888, false), Packet.UNSET);
    }
}
