package com.melnerex.reshapeme.ui;

import android.graphics.Bitmap;

/**
 * Bitmap recycler
 */
class RecycleBitmapTask implements Runnable {
    final EyesBrushEditor owner;
    final Bitmap bitmap;
    RecycleBitmapTask(EyesBrushEditor owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        this.bitmap.recycle();
    }
}
