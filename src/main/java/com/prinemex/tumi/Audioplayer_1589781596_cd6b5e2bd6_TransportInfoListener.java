/*
 * Fills the owner's track-info fields from the item and the received transport info, then swaps
 * dialog 3 for dialog 2.
 */
package com.prinemex.tumi;

final class Audioplayer_1589781596_cd6b5e2bd6_TransportInfoListener implements TransportInfoListener {

    private final Audioplayer_1589781596_cd6b5e2bd6 owner;

    private final AudioItem item;

    Audioplayer_1589781596_cd6b5e2bd6_TransportInfoListener(Audioplayer_1589781596_cd6b5e2bd6 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    /**
     * @see TransportInfoListener#onTransportInfo(TransportInfo)
     */
    @Override
    public void onTransportInfo(TransportInfo transportInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.infoTitle = item.title;

        // A null transport info leaves the three transport fields empty instead of null, matching
        // the no-info runnable.
        if (transportInfo != null) {
            owner.infoTransportState = transportInfo.transportState;
            owner.infoTransportStatus = transportInfo.transportStatus;
            owner.infoTransportSpeed = transportInfo.transportSpeed;
        } else {
            owner.infoTransportState = "";
            owner.infoTransportStatus = "";
            owner.infoTransportSpeed = "";
        }

        owner.infoMessage = "";

        owner.infoUri = item.url;

        owner.updateTrackInfo();

        owner.infoRequested = true;

        // Here controls are refreshed after updateTrackInfo, the reverse of the order in the
        // no-info runnable.
        owner.refreshControls();

        owner.showDialog(2);
    }
}
