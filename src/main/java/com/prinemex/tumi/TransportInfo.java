package com.prinemex.tumi;

/**
 * A renderer's transport state, as the second copy of the screen shows it.
 */
final class TransportInfo {

    String transportState;
    String transportStatus;
    String transportSpeed;
}
