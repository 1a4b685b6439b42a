/*
 * Writes a Slide as a slide element with action fixed to create, the type and page id as
 * attributes, and width, height and url as child elements. SlideExtensionProvider reads the same
 * layout back.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class SlideExtension implements ExtensionElement {
    private Slide slide;

    public Slide getSlide() {
        return slide;
    }

    public SlideExtension(Slide slide) {
        this.slide = slide;
    }

    @Override
    public String getElementName() {
        return "slide";
    }

    @Override
    public String getNamespace() {
        return "http://zalletix.net/protocol/zalletix#slide";
    }


    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" action=\"create\" type=\"").append(StringUtils.escapeForXML(slide.type)).append("\" page-id=\"").append(StringUtils.escapeForXML(slide.id)).append("\"").
                append(" xmlns=\"").append(getNamespace()).append("\">");
        // A zero width or height and a null url are left out, so a parsed slide keeps its defaults
        // for those fields.
        if (slide.width != 0)
            buf.append("<width>").append(slide.width).append("</width>");
        if (slide.height != 0)
            buf.append("<height>").append(slide.height).append("</height>");
        if (slide.url != null)
            buf.append("<url>").append(StringUtils.escapeForXML(slide.url)).append("</url>");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
