/*
 * Wraps an SVG value as a Smack extension element whose name and namespace come from SVG's
 * constants.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * svg element whose text is the SVG value, as SVGExtensionProvider reads it.
 */
public class SVGExtension implements ExtensionElement {
    private SVG svg;

    public SVGExtension(SVG svg) {
        this.svg = svg;
    }

    public SVG getSvg() {
        return svg;
    }

    @Override
    public String getElementName() {
        return SVG.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return SVG.NAMESPACE;
    }

    @Override
    public String toXML() {
        // The value is XML-escaped so any markup inside it stays text; svg must not be null by the
        // time this is called.
        return "<" + SVG.ELEMENT + " xmlns=\"" + SVG.NAMESPACE + "\">" + StringUtils.escapeForXML(svg.value) + "</" + SVG.ELEMENT + ">";
    }
}
