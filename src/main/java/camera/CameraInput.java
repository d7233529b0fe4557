package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Size;

import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

/**
 * Runs the camera on the chosen side (android.hardware.Camera) into a preview texture and hands the
 * texture to the listener. The camera is released when the activity pauses.
 */
public class CameraInput {
    public interface Listener {
        void onTextureAvailable(SurfaceTexture texture);
    }

    /**
     * The camera's preview texture. Without a GPU its image can't be read, so it also carries each
     * preview frame as an upright bitmap (mirrored for the front camera) with its time, and
     * announces it to its frame listener.
     */
    public static class PreviewTexture extends SurfaceTexture {
        private OnFrameAvailableListener listener;
        private Bitmap frame;
        private long timestamp;

        PreviewTexture() {
            super(0);
        }

        @Override
        public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
            this.listener = listener;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        public Bitmap getFrame() {
            return frame;
        }

        void onPreviewFrame(Bitmap frame) {
            this.frame = frame;
            timestamp = SystemClock.elapsedRealtimeNanos();
            if (listener != null) listener.onFrameAvailable(this);
        }
    }

    private Listener listener;
    private Size frameSize;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A null size keeps the camera's default preview size. Nothing starts without a camera on that side. */
    public void start(Activity activity, CameraConfig.CameraFacing facing, Size size) {
        int wanted = facing == CameraConfig.CameraFacing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Searches from the highest id down, so if several cameras face the wanted side, the one
        // with the highest id is opened.
        int id = Camera.getNumberOfCameras() - 1;
        for (; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) break;
        }
        if (id < 0) return;
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        if (size != null) {
            // The supported size with the pixel count nearest the request wins, whatever its
            // aspect ratio. Asked for 640x480 (307200), 720x480 (345600) beats 1280x720 (921600).
            // On a tie the earlier list entry wins.
            int area = size.getWidth() * size.getHeight();
            Camera.Size best = Collections.min(parameters.getSupportedPreviewSizes(),
                    Comparator.comparingInt(s -> Math.abs(s.width * s.height - area)));
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        // Read back from the camera rather than taken from best, so it also holds when no size was
        // asked for.
        Camera.Size preview = camera.getParameters().getPreviewSize();
        int rotation = info.orientation;
        boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // At 90 or 270 degrees the frame is upright only after rotation, so width and height swap.
        // A 640x480 preview gives a 480x640 frame.
        frameSize = rotation % 180 == 0
                ? new Size(preview.width, preview.height) : new Size(preview.height, preview.width);
        PreviewTexture texture = new PreviewTexture();
        // On failure the camera is released here, because the pause observer that would release it
        // is not registered yet.
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            camera.release();
            throw new IllegalStateException("Cannot start the camera preview", e);
        }
        // The preview size, rotation and mirror flag are fixed when the preview starts, and every
        // frame is converted with them.
        camera.setPreviewCallback((data, c) ->
                texture.onPreviewFrame(toBitmap(data, preview.width, preview.height, rotation, mirror)));
        camera.startPreview();
        ((LifecycleOwner) activity).getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                // The activity must be a LifecycleOwner. Only a pause acts, and the camera lives
                // until the first pause; after that, start must be called again to get frames.
                if (event != Lifecycle.Event.ON_PAUSE) return;
                // The callback is cleared before release so no frame is delivered for a released
                // camera.
                camera.setPreviewCallback(null);
                camera.release();
                // Removing itself means the release happens once, even across later pauses.
                owner.getLifecycle().removeObserver(this);
            }
        });
        // setListener must have been called first. The listener gets the texture after the preview
        // has started.
        listener.onTextureAvailable(texture);
    }

    /** An NV21 preview frame as an upright bitmap. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height, int rotation, boolean mirror) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG round trip only turns NV21 into something BitmapFactory can decode; quality 90
        // makes it lossy.
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) matrix.postScale(-1, 1);
        // The rotation is applied to the width x height source, so at 90 degrees the result is
        // height x width, matching frameSize. The mirror is applied after rotation, so it flips
        // the upright image left to right.
        return Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);
    }

    /**
     * The size at which the upright camera frame fills a view of viewSize, keeping its aspect ratio
     * (it overflows the view on one side). Without a camera, the view's size.
     */
    public Size getDisplaySize(Size viewSize) {
        if (frameSize == null) return viewSize;
        // The larger scale makes the frame cover the view. A 480x640 frame in a 1080x1920 view
        // gives max(2.25, 3.0) = 3.0, which is 1440x1920.
        float scale = Math.max((float) viewSize.getWidth() / frameSize.getWidth(),
                (float) viewSize.getHeight() / frameSize.getHeight());
        return new Size(Math.round(frameSize.getWidth() * scale), Math.round(frameSize.getHeight() * scale));
    }
}
