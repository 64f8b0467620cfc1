package com.prinemex.tumi;

interface TrackInfoListener {
    /**
     * @param trackInfo null when the file has no tags
     */
    void onTrackInfo(TrackInfo trackInfo);
}
