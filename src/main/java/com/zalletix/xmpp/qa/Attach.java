package com.zalletix.xmpp.qa;

import java.io.Serializable;

/**
 * Base of the message attachments. The type names are the XML element names.
 */
public class Attach implements Serializable {
    public enum Type {
        /**
         * Renaming a constant changes the element name used in XML.
         */
        audio, image, call
    }

    /**
     * Set by each subclass; null on a plain Attach.
     */
    protected Type type;
    public String id;

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
