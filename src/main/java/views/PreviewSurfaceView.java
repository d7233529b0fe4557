package views;

import android.content.Context;
import android.view.SurfaceView;

/** The surface the hair graph's output frames are shown on. */
public class PreviewSurfaceView extends SurfaceView {
    public PreviewSurfaceView(Context context) {
        super(context);
    }
}
