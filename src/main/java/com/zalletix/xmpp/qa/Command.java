/*
 * Serializable holder for a command's type, responder id, teacher username and queue id, with
 * ELEMENT and NAMESPACE naming its XML form. The fields are package-private, so the provider in
 * this package sets them directly. CommandExtension writes queueId under the name tutorRequestId.
 */
package com.zalletix.xmpp.qa;

import java.io.Serializable;

public class Command implements Serializable {
    public static final String ELEMENT = "command";
    public static final String NAMESPACE = "http://zalletix.net/protocol/zalletix#command";
    String type;
    String responderId;
    String teacherUsername;
    String queueId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResponderId() {
        return responderId;
    }

    public void setResponderId(String responderId) {
        this.responderId = responderId;
    }

    public String getTeacherUsername() {
        return teacherUsername;
    }

    public void setTeacherUsername(String teacherUsername) {
        this.teacherUsername = teacherUsername;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }
}
