package com.google.mediapipe.framework;

import android.graphics.Bitmap;

/**
 * Stand-in for MediaPipe's AndroidPacketGetter (its natives can't run here). Like the real one,
 * returns a new bitmap the caller owns.
 */
public final class AndroidPacketGetter {
    private AndroidPacketGetter() {
    }

    public static Bitmap getBitmapFromRgba(Packet packet) {
        return ((Bitmap) packet.get()).copy(Bitmap.Config.ARGB_8888, true);
    }
}
