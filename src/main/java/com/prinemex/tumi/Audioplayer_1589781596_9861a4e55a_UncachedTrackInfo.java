package com.prinemex.tumi;

final class Audioplayer_1589781596_9861a4e55a_UncachedTrackInfo implements Runnable {
	final Audioplayer_1589781596_9861a4e55a activity;
	final AudioItem item;

	Audioplayer_1589781596_9861a4e55a_UncachedTrackInfo(Audioplayer_1589781596_9861a4e55a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the track-info callback, but with artist, album, year and comment always
		// blank. Here refreshControls runs before the fields are filled.
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.refreshControls();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfo();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
