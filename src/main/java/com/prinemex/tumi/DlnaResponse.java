package com.prinemex.tumi;

import android.graphics.Bitmap;

/**
 * A response that carries a track picture, which the second copy of the screen shows like any
 * thumbnail.
 */
final class DlnaResponse extends Thumbnail {

    DlnaResponse(Bitmap bitmap) {
        super(bitmap);
    }
}
