// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter: a filter
// with a second image input. No shader runs here, so the second image is only kept.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(null, fragmentShader);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
