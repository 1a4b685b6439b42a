package com.zalletix.xmpp;

import com.zalletix.xmpp.qa.Attach;

import java.util.List;

/**
 * One chat message as the chat screens and the local database see it.
 */
public class XMessage {
    /**
     * Names match Smack's Message.Type; the ordinal is what is stored.
     */
    public enum Type {
        /**
         * Reordering the constants changes the meaning of ordinals already stored.
         */
        normal, chat, groupchat, headline, error
    }

    /**
     * UNREAD must stay the lowest value: the chat list query counts on it.
     */
    public enum Status {
        /**
         * These values are stored, so changing one misreads existing rows.
         */
        UNREAD(-1), READ(0), SENDING(1), RECEIVED(2), FAILURE(3);

        private final int v;

        Status(int v) {
            this.v = v;
        }

        public int getV() {
            return v;
        }
    }

    private String id, text, to, from;
    private int type, status;
    private long time;
    private boolean remote;
    private List<Attach> attaches;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public List<Attach> getAttaches() {
        return attaches;
    }

    public void setAttaches(List<Attach> attaches) {
        this.attaches = attaches;
    }

    /**
     * Returns null when there is no attachment with this id.
     */
    public Attach getAttach(String id) {
        // id must not be null when attaches is non-empty.
        if (attaches != null)
            for (Attach attach : attaches)
                if (id.equals(attach.getId()))
                    return attach;
        return null;
    }
}
