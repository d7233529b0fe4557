// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader: loads the natives of the
// served org.openpnp OpenCV jar instead of the Android library or the OpenCV Manager.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    /** Loads the natives (once per class loader); says whether OpenCV can be used. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.e("OpenCVLoader", "OpenCV natives could not be loaded", e);
            return false;
        }
    }

    /** There is no OpenCV Manager here: loads the same natives and reports the result. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        // Unlike the real loader, this calls back before returning.
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
