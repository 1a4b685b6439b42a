package com.lorlator.mobile.audio.net;

/**
 * Asked to fetch a new media server list.
 */
public interface IRequestMSListener {
    /**
     * Returns nothing, so the new list has to arrive by some other path.
     */
    void requestNewMS();
}
