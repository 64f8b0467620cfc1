/*
 * Posted as a Runnable when track info cannot be fetched: removes dialog 3 from the given activity
 * and shows a long toast about the failure.
 */
package com.prinemex.tumi;

import android.widget.Toast;

final class Audioplayer_1589781596_9861a4e55a_TrackInfoError implements Runnable {
	final Audioplayer_1589781596_9861a4e55a activity;

	Audioplayer_1589781596_9861a4e55a_TrackInfoError(Audioplayer_1589781596_9861a4e55a activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
