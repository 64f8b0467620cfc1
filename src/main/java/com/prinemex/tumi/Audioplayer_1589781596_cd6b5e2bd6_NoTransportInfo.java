/*
 * Fills the owner's track-info fields with the item's title and URL and empty transport and
 * message values. It then marks the info as requested and swaps dialog 3 for dialog 2. Here
 * controls are refreshed before updateTrackInfo runs.
 */
package com.prinemex.tumi;

final class Audioplayer_1589781596_cd6b5e2bd6_NoTransportInfo implements Runnable {

    private final Audioplayer_1589781596_cd6b5e2bd6 owner;

    private final AudioItem item;

    Audioplayer_1589781596_cd6b5e2bd6_NoTransportInfo(Audioplayer_1589781596_cd6b5e2bd6 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.refreshControls();

        owner.infoTitle = item.title;

        owner.infoTransportState = "";
        owner.infoTransportStatus = "";
        owner.infoTransportSpeed = "";
        owner.infoMessage = "";

        owner.infoUri = item.url;

        owner.updateTrackInfo();

        owner.infoRequested = true;

        owner.showDialog(2);
    }
}
