package com.google.mediapipe.framework;

import android.content.Context;

/**
 * Stand-in for MediaPipe's AndroidAssetUtil, which hands the app's AssetManager to the native
 * calculators so they can read their models from the assets. MediaPipe's natives and models can't
 * run here, so there is nothing to hand it to.
 */
public final class AndroidAssetUtil {
    private AndroidAssetUtil() {
    }

    public static void initializeNativeAssetManager(Context context) {
    }
}
