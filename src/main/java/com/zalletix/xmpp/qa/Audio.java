/*
 * Holds a voice clip's duration, file type, url and cache value as package-private fields behind
 * plain getters and setters.
 */
package com.zalletix.xmpp.qa;

/**
 * Voice attachment; duration is in milliseconds.
 */
public class Audio extends Attach {
    long duration;
    String fileType;
    String url;
    String cache;

    public Audio() {
        // Sets the inherited type so that Attach.getType reports audio.
        type = Type.audio;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
}
