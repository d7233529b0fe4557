// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImage (renders with OpenGL ES,
// which these machines lack). No shader runs: the image passes through unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        filter.ifNeedInit();
        if (image != null) {
            filter.onOutputSizeChanged(image.getWidth(), image.getHeight());
        }
    }

    /** A new mutable ARGB_8888 copy of the image, as the real offscreen render returns. */
    public Bitmap getBitmapWithFilterApplied() {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void deleteImage() {
        image = null;
    }
}
