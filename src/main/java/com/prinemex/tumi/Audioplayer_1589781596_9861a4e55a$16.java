package com.prinemex.tumi;

final class Audioplayer_1589781596_9861a4e55a$16 implements ThumbnailLoader.Listener {
	final Audioplayer_1589781596_9861a4e55a activity;
	final AudioItem item;

	Audioplayer_1589781596_9861a4e55a$16(Audioplayer_1589781596_9861a4e55a paramAuDioplayER, AudioItem paramAudioItem) {
		activity = paramAuDioplayER;
		item = paramAudioItem;
	}

	@Override
	public final void onThumbnailLoaded(Thumbnail paramThumbnail) {
		activity.showThumbnail(item, paramThumbnail);
	}

	@Override
	public final void onError(String paramErrorMessage, int paramRetryAfter) {
		// Only retry codes -3 and -1 record the message in thumbnailError; any other code is
		// ignored.
		if ((paramRetryAfter == -3) || (paramRetryAfter == -1)) {
			activity.thumbnailError = paramErrorMessage;
		}
	}
}
