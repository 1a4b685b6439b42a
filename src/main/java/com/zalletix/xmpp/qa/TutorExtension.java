/*
 * Wraps a TutorNotify as a Smack extension element that uses the same element name and namespace
 * as Tutor. TutorExtensionProvider fills it through the setters and the package-private tn field,
 * and toXML writes back only the action type, as form instructions.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.ExtensionElement;

public class TutorExtension implements ExtensionElement {

	TutorNotify tn = new TutorNotify();

	public TutorNotify getTutorNotify() {
		return tn;
	}

	/**
	 * Only exact enum constant names are accepted; an unknown name is printed and ignored, leaving
	 * the previous type, which starts as unknown.
	 */
	public void setType(String type) {
		try {
			tn.setType(TutorNotify.Action.valueOf(type));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public void setRoomJid(String roomJid) {
		tn.setRoomJid(roomJid);
	}

	public void setJid(String jid) {
		tn.setJid(jid);
	}

	public void setQuestion(String question) {
		tn.setQuestion(question);
	}

	@Override
	public String getElementName() {
		return Tutor.ELEMENT;
	}

	@Override
	public String getNamespace() {
		return Tutor.NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
		buf.append("<x xmlns=\"jabber:x:data\" type=\"result\">");
		 if (tn.getType() != null) {
			 buf.append("<instructions>").append(tn.getType()).append("</instructions>");
		 }
		buf.append("</x>").append("</").append(getElementName()).append(">");
		return buf.toString();
	}

}
