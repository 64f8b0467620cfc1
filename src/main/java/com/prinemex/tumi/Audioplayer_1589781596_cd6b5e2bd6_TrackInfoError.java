/*
 * Removes the owner's dialog 3 and shows a long toast instead, leaving every track-info field
 * untouched.
 */
package com.prinemex.tumi;

import android.widget.Toast;

final class Audioplayer_1589781596_cd6b5e2bd6_TrackInfoError implements Runnable {

    private final Audioplayer_1589781596_cd6b5e2bd6 owner;

    Audioplayer_1589781596_cd6b5e2bd6_TrackInfoError(Audioplayer_1589781596_cd6b5e2bd6 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
