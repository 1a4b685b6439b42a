/*
 * Parses an incoming "tutor" extension element into a TutorExtension. The main loop reads events
 * until the closing tutor tag. Along the way it turns instructions text into the action type and
 * hands each field element to parseField, which maps the field's var to one property of the
 * wrapped TutorNotify. Fields whose var is not recognised are read through and dropped.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TutorExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		TutorExtension extension = new TutorExtension();
		boolean done = false;
		done:
			while (!done) {
				int eventType = parser.next();
				// The name is only compared inside the START_TAG branch, because getName gives no
				// element name for text events.
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("instructions")) {
						extension.setType(parser.nextText());
					} else if (elementName.equals("field")) {
						parseField(parser, extension);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(Tutor.ELEMENT)) {
						break done;
					}
				}
			}	

		return extension;
	}

	private void parseField(XmlPullParser parser, TutorExtension extension) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		// var must be read while the parser still sits on the field start tag, because the next()
		// calls below move past its attributes. The loop runs until the field end tag, and each
		// value child is routed by var. student_jid, from_jid, teacher_username and
		// teacherUsername all write the same jid, so whichever arrives last wins.
		String var = parser.getAttributeValue("", "var");
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("value")) {

					if ("question_number".equals(var)) {
						extension.setQuestion(parser.nextText());
						continue;
					}
					if ("room_jid".equals(var)) {
						extension.setRoomJid(parser.nextText());
						continue;
					}
					if ("student_jid".equals(var)) {
						extension.setJid(parser.nextText());
						continue;
					}
					if ("tutor_number".equals(var)) {
						extension.tn.setRoomId(parser.nextText());
						continue;
					}
					if ("from_jid".equals(var)) {
						extension.setJid(parser.nextText());
						continue;
					}
					if ("teacher_username".equals(var)) {
						extension.setJid(parser.nextText());
						continue;
					}
					// The value text and its closing tag are skipped by the following loop passes,
					// since neither is a field end tag.
					if ("question_photo".equals(var)) {
						// question_photo is ignored
						continue;
					}
					if ("tutoring_photo".equals(var)) {
						extension.tn.setThumbnail(parser.nextText());
						continue;
					}
					if ("time".equals(var)) {
						// Numeric fields are parsed directly, so text that is not a number throws
						// NumberFormatException out of parse.
						extension.tn.time = Long.parseLong(parser.nextText());
						continue;
					}
					if ("question_content".equals(var)) {
						extension.tn.content = parser.nextText();
						continue;
					}
					if ("yy_student_id".equals(var)) {
						extension.tn.linkId = Integer.parseInt(parser.nextText());
						continue;
					}
					if ("linkin_ip".equals(var)) {
						String[] ip = parser.nextText().split(":");
						extension.tn.yyIp = ip[0];
						extension.tn.yyPort = Integer.parseInt(ip[1]);
						continue;
					}
					if ("tutor_request_id".equals(var)) {
						extension.tn.queueId = parser.nextText();
						continue;
					}
					if ("balance_tutoring_minute".equals(var)) {
						extension.tn.leftMinute = Integer.parseInt(parser.nextText());
						continue;
					}
					if ("teacherUsername".equals(var)) {
						extension.setJid(parser.nextText());
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("field")) {
					done = true;
				}
			}
		}

	}

}
