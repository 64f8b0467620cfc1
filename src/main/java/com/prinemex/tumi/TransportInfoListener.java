/*
 * Callback that hands over a renderer's transport state once it is known.
 */
package com.prinemex.tumi;

interface TransportInfoListener {
    void onTransportInfo(TransportInfo transportInfo);
}
