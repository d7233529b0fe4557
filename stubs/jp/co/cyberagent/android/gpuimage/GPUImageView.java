// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageView (a GL surface in a
// FrameLayout). Here a child ImageView shows the image; no shader runs, so it shows it unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {
    private final ImageView imageView;
    private volatile Bitmap image;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        imageView.setScaleType(scaleType == GPUImage.ScaleType.CENTER_CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    /** May be called from any thread, like the real one; the view is updated on the UI thread. */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        filter.ifNeedInit();
        requestRender();
    }

    public void requestRender() {
        post(() -> imageView.setImageBitmap(image));
    }

    /** A new ARGB_8888 copy of the image that was set. */
    public Bitmap capture() throws InterruptedException {
        // The copy has the image's own size; the real capture renders at the view's measured size.
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
