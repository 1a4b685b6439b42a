/*
 * Parses a "wrtc" extension element into a WRTC object, taking its type from the type attribute
 * and its value from the value child. The result is returned wrapped in a WRTCExtension.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WRTCExtensionProvider extends ExtensionElementProvider
{
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
    	WRTC wrtc = new WRTC();
    	try {
			// The attribute must exactly name a WRTC.Type constant; an unknown name is printed and
			// the type is left unchanged. A missing attribute makes valueOf throw
			// NullPointerException, which this catch does not handle.
			wrtc.type = WRTC.Type.valueOf(parser.getAttributeValue("", "type"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

        boolean done = false;
        done:
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
              // If several value elements occur, the last one wins.
              if (elementName.equals("value")) {
                  wrtc.value = parser.nextText();
                  continue;
              }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The loop ends at the first wrtc end tag.
                if (elementName.equals("wrtc")) {
                    break done;
                }
            }
        }

        return new WRTCExtension(wrtc);
    }
}
