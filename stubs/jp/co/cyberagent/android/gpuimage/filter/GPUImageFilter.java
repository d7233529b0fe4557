// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter. No GL program
// is built and no shader runs; a filter is initialised once (onInit, then onInitialized) when it
// is set, as in the real library, so subclasses' own init code runs.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

public class GPUImageFilter {
    private boolean initialized;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    public void ifNeedInit() {
        if (!initialized) {
            onInit();
            initialized = true;
            onInitialized();
        }
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    /** Called with the size of the image that the filter renders. */
    public void onOutputSizeChanged(int width, int height) {
    }

    /** The GL program id; 0 as no program is linked here. */
    public int getProgram() {
        return 0;
    }

    /** The real filter queues a glUniform call for the next draw; no draw happens here. */
    protected void setFloat(int location, float value) {
    }

    protected void setPoint(int location, PointF point) {
    }
}
