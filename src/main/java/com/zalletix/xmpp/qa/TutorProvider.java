/*
 * Parses an incoming "tutor" IQ into a Tutor, reading only the presence, tutor_number,
 * question_number, room_jid and time fields. Other fields are passed over until the closing tutor
 * end tag stops the loop.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TutorProvider extends IQProvider<Tutor> {

	@Override
	public Tutor parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		Tutor tutor = new Tutor();	

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("field") ){
					// var is lower-cased, so "TUTOR_NUMBER" and "tutor_number" match alike.
					String var = parser.getAttributeValue("", "var").toLowerCase();

					if ("presence".equals(var)) {
						// The value is taken only when the very next event is a start tag, that
						// is, when the value element follows the field tag with no text between
						// them; otherwise the property is left unset.
						if (parser.next() == XmlPullParser.START_TAG){
							tutor.setPresence(parser.nextText());
						}
						continue;
					}
					if ("tutor_number".equals(var)) {
						if (parser.next() == XmlPullParser.START_TAG){
							tutor.setId(parser.nextText());
						}
						continue;
					}
					if ("question_number".equals(var)) {
						if (parser.next() == XmlPullParser.START_TAG){
							tutor.setQuestionId(parser.nextText());
						}
						continue;
					}
					if ("room_jid".equals(var)) {
						if (parser.next() == XmlPullParser.START_TAG){
							tutor.setJid(parser.nextText());
						}
						continue;
					}
					if ("time".equals(var)) {
						if (parser.next() == XmlPullParser.START_TAG){
							// Time text that is not a number throws NumberFormatException out of
							// parse.
							tutor.time = Long.parseLong(parser.nextText());
						}
					}
				}

			} 
			else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("tutor")) {	
					done = true;
				}
			}
		}	
		return tutor;
	}

}
