// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter (colour
// lookup through the second input's table). No shader runs here: the image passes through.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
    public GPUImageLookupFilter() {
        super(null); // no shader runs here
    }
}
