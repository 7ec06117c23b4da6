/*
 * Registered under a key with CastManager.setCastListener and removed with unsetCastListener.
 */
package com.sdk.interfaces;

/** Hears on the main thread when the picked TV is ready and when it goes. */
public interface CastListener {
    void isConnected();

    void isDisconnected();
}
