package com.prinemex.tumi;

/**
 * Only the listener that the second copy of the screen implements; nothing here talks to a DLNA
 * device.
 */
final class DlnaRequest {

    interface Listener {
        void onResponse(DlnaResponse response);

        void onError(String error, int errorCode);
    }

    private DlnaRequest() {
    }
}
