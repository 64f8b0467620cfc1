package com.prinemex.tumi;

import android.graphics.Bitmap;

/**
 * A decoded track picture.
 */
class Thumbnail {

    final Bitmap bitmap;

    Thumbnail(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
