/*
 * A Runnable that recycles its bitmap when run; BrushEditor posts it to free each snapshot bitmap
 * after writing.
 */
package com.melnerex.reshapeme.ui;

import android.graphics.Bitmap;

/**
 * Bitmap recycler
 */
class RecycleBitmapTask implements Runnable {
    final BrushEditor owner;
    final Bitmap bitmap;
    RecycleBitmapTask(BrushEditor owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        this.bitmap.recycle();
    }
}
