/*
 * Callback telling whether the network is now available.
 */
package com.lorlator.mobile.video.network;

public interface INetworkStateListener {
    void onNetworkStateChanged(boolean available);
}
