/*
 * Builds an SVG from the element's text and wraps it in SVGExtension, leaving from null. nextText
 * stops on the element's end tag and throws if the element holds child elements.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SVGExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        SVG svg = new SVG();
        svg.value = parser.nextText();
        return new SVGExtension(svg);
    }
}
