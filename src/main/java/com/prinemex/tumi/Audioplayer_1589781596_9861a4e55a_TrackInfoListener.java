/*
 * Receives track info for one audio item, removes dialog 3, clears and refills the activity's info
 * fields, then marks info ready, refreshes controls and shows dialog 2. A null result still goes
 * through the same steps, leaving artist, album and year blank; the comment is always blank, and
 * title and URL come from the item.
 */
package com.prinemex.tumi;

final class Audioplayer_1589781596_9861a4e55a_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589781596_9861a4e55a activity;
	final AudioItem item;

	Audioplayer_1589781596_9861a4e55a_TrackInfoListener(Audioplayer_1589781596_9861a4e55a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";

		activity.infoUrl = item.url;
		activity.updateTrackInfo();

		activity.infoReady = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
