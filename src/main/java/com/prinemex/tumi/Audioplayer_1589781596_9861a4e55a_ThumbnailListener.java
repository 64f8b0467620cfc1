/*
 * Passes a loaded thumbnail for one track to the screen that asked for it, and stores an error
 * message on that screen for just two retryAfter values.
 */
package com.prinemex.tumi;

final class Audioplayer_1589781596_9861a4e55a_ThumbnailListener implements ThumbnailLoader.Listener {
	final Audioplayer_1589781596_9861a4e55a activity;
	final AudioItem item;

	Audioplayer_1589781596_9861a4e55a_ThumbnailListener(Audioplayer_1589781596_9861a4e55a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onThumbnailLoaded(Thumbnail thumbnail) {
		activity.showThumbnail(item, thumbnail);
	}

	@Override
	public final void onError(String message, int retryAfter) {
		// Any other retryAfter value leaves thumbnailError as it was, so an earlier message stays
		// in place.
		if ((retryAfter == -3) || (retryAfter == -1)) {
			activity.thumbnailError = message;
		}
	}
}
