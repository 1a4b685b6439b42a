/*
 * Parses an attach element back into an AttachExtension. parse walks events until the end tag
 * named attach, and hands each audio or image start tag to parseAttach. parseAttach reads that
 * tag's attributes and text into an Audio or Image and adds it. Other child elements are passed
 * over.
 */
package com.zalletix.xmpp.qa;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachExtensionProvider extends ExtensionElementProvider {


    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        AttachExtension ae = new AttachExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            // getName is null for text events, so it is compared only on tag events.
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if (elementName.equals("audio"))
                    parseAttach(parser, ae, elementName);
                else if (elementName.equals("image"))
                    parseAttach(parser, ae, elementName);
            } else if (eventType == XmlPullParser.END_TAG)
                if (parser.getName().equals("attach"))
                    done = true;
        }
        return ae;
    }

    private void parseAttach(XmlPullParser parser, AttachExtension ae, String parentName) throws XmlPullParserException, IOException, SmackException {
        Attach attach = null;
        // valueOf is reached only with audio or image, which match enum constants by name.
        if (Attach.Type.valueOf(parentName) == Attach.Type.audio) {
            Audio audio = new Audio();
            String length = parser.getAttributeValue("", "duration");
            // A non-numeric duration makes parseInt throw NumberFormatException out of parse. An
            // absent or empty one leaves the Audio default.
            if (!TextUtils.isEmpty(length))
                audio.duration = Integer.parseInt(length);
            String type = parser.getAttributeValue("", "type");
            if (!TextUtils.isEmpty(type))
                audio.fileType = type;
            // nextText reads the element text and consumes this child's end tag, so the outer loop
            // never mistakes it for the closing attach.
            audio.url = parser.nextText();
            attach = audio;
        } else if (Attach.Type.valueOf(parentName) == Attach.Type.image) {
            Image image = new Image();
            String type = parser.getAttributeValue("", "type");
            // Without a type attribute the Image keeps image/jpeg.
            if (!TextUtils.isEmpty(type))
                image.fileType = type;
            image.url = parser.nextText();
            attach = image;
        }
        ae.addAttach(attach);
    }
}
