/*
 * Forwards a DLNA response, together with the item it was created for, to the owner. On error it
 * records the message in lastErrorMessage only for codes -1 and -3; other codes are dropped
 * without any action.
 */
package com.prinemex.tumi;

final class Audioplayer_1589781596_cd6b5e2bd6_DlnaListener implements DlnaRequest.Listener {

    private final Audioplayer_1589781596_cd6b5e2bd6 owner;

    private final AudioItem item;

    Audioplayer_1589781596_cd6b5e2bd6_DlnaListener(Audioplayer_1589781596_cd6b5e2bd6 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    /**
     * @see DlnaRequest.Listener#onResponse(DlnaResponse)
     */
    @Override
    public void onResponse(DlnaResponse result) {
        owner.handleDlnaResponse( item, result);
    }

    /**
     * @see DlnaRequest.Listener#onError(String, int)
     */
    @Override
    public void onError(String error, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorMessage  = error;
        }
    }
}
