package com.google.mediapipe.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

/**
 * Stand-in for MediaPipe's SurfaceOutput, which draws a graph stream's GPU frames onto a Surface
 * with GL. There is no GPU here: the frames are bitmaps, drawn with the Surface's Canvas and
 * scaled to fill it. GL shows a texture's first row at the bottom, which setFlipY(true) puts back
 * on top; a bitmap's first row is already the top, so with flipY a frame is drawn as it is and
 * without it upside down, as GL would.
 */
public class SurfaceOutput {
    private Surface surface;
    private boolean flipY;

    SurfaceOutput() {
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
    }

    synchronized void show(Packet packet) {
        if (surface == null) return;
        Canvas canvas = surface.lockCanvas(null);
        if (!flipY) canvas.scale(1, -1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.drawBitmap((Bitmap) packet.get(), null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
    }
}
