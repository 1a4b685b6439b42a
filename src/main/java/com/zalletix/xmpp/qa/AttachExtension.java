/*
 * Serializes a list of attachments into an attach element in its own namespace. Each audio item
 * becomes an audio child and each image item an image child, with the URL as escaped text. Items
 * of any other type, such as call, are skipped when writing. AttachExtensionProvider builds
 * instances through the no-argument constructor and addAttach.
 */
package com.zalletix.xmpp.qa;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class AttachExtension implements ExtensionElement {
    private List<Attach> attachs;

    /**
     * A null list becomes an empty one, so toXML never iterates null.
     */
    public AttachExtension(List<Attach> attachs) {
        if (attachs != null)
            this.attachs = attachs;
        else
            this.attachs = new ArrayList<>();
    }

    public AttachExtension() {
        attachs = new ArrayList<>();
    }

    @Override
    public String getElementName() {
        return "attach";
    }

    @Override
    public String getNamespace() {
        return "http://zalletix.net/protocol/zalletix#attach";
    }

    public List<Attach> getAttachs() {
        return attachs;
    }

    /**
     * Example: one audio with duration 12, no fileType and url u gives <attach xmlns="..."><audio
     * duration="12">u</audio></attach>. The type attribute appears only when fileType is set.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        for (Attach attach : attachs) {
            switch (attach.type) {
                case audio:
                    Audio audio = (Audio) attach;
                    buf.append("<audio duration=\"").append(audio.duration).append("\"");
                    if (audio.fileType != null)
                        buf.append(" type=\"").append(StringUtils.escapeForXML(audio.fileType)).append("\"");
                    buf.append(">").append(StringUtils.escapeForXML(audio.url)).append("</audio>");
                    break;
                case image:
                    buf.append("<image");
                    if (((Image) attach).fileType != null)
                        buf.append(" type=\"").append(StringUtils.escapeForXML(((Image) attach).fileType)).append("\"");
                    buf.append(">").append(StringUtils.escapeForXML(((Image) attach).url)).append("</image>");
                    break;
            }
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * Null is ignored, so a caller may pass an unset result without checking.
     */
    public void addAttach(Attach attach) {
        if (attach != null)
            attachs.add(attach);
    }
}
