// Stand-in for OpenCV's Android org.opencv.android.BaseLoaderCallback: on a failed load it tells
// the user and closes the activity, as the real one does.
package org.opencv.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS)
            return;
        Log.e("BaseLoaderCallback", "OpenCV loading failed: " + status);
        new AlertDialog.Builder(mAppContext)
                .setTitle("OpenCV error")
                .setMessage("OpenCV was not initialised correctly. Application will be shut down")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> ((Activity) mAppContext).finish())
                .show();
    }
}
