/*
 * Carries a video id, which can only be supplied through the constructor.
 */
package com.velnovo.laoshibang.datastructure;

public class EventComment {

    public String videoId;

    public EventComment(String videoId) {
        this.videoId = videoId;
    }

}
