/*
 * Holds one tutoring notification: an action plus room, question, contact, media and session
 * details. It implements Parcelable so it can be passed between Android components. writeToParcel
 * and CREATOR must handle the fields in exactly the same order and with the same types, so any
 * added field needs a matching write and read at the same position. TutorExtensionProvider fills
 * it from XML, partly through setters and partly through the package-private fields.
 */
package com.zalletix.xmpp.qa;

import android.os.Parcel;
import android.os.Parcelable;

public class TutorNotify implements Parcelable
{
    /**
     * Actions are parcelled by ordinal, so reordering or inserting constants changes which action
     * an existing parcel decodes to. TutorExtension.setType matches by constant name, so renaming
     * a constant changes which instruction text is accepted.
     */
    public enum Action
    {
    	call_teacher,
        teacher_accept,
        teacher_reject,
        cancel_call_teacher,
        teacher_call_back,
        student_accept,
        student_reject,
        cancel_teacher_call_back,
        unknown,
        begin_tutor,
        end_tutor
    }

    public static final Creator<TutorNotify> CREATOR = new Creator<TutorNotify>() {
        @Override
        public TutorNotify createFromParcel(Parcel in) {
            TutorNotify data = new TutorNotify();
            // Reads back the ordinal that writeToParcel writes first; for example, 2 decodes to
            // teacher_reject. An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
            data.type = Action.values()[in.readInt()];
            data.roomJid = in.readString();
            data.roomId = in.readString();
            data.question = in.readString();
            data.jid = in.readString();
            data.thumbnail = in.readString();
            data.content = in.readString();
            data.time = in.readLong();
            data.linkId = in.readInt();
            data.yyIp = in.readString();
            data.yyPort = in.readInt();
            data.leftMinute = in.readInt();
            data.queueId = in.readString();
            return data;
        }

        @Override
        public TutorNotify[] newArray(int size) {
            return new TutorNotify[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must not be null here, because ordinal() is called on it; it starts as unknown.
        dest.writeInt(type.ordinal());
        dest.writeString(roomJid);
        dest.writeString(roomId);
        dest.writeString(question);
        dest.writeString(jid);
        dest.writeString(thumbnail);
        dest.writeString(content);
        dest.writeLong(time);
        dest.writeInt(linkId);
        dest.writeString(yyIp);
        dest.writeInt(yyPort);
        dest.writeInt(leftMinute);
        dest.writeString(queueId);
    }

    private String roomJid;
    private String question;
    private String jid;
    /**
     * Defaults to unknown, so a notification that arrived without instructions still parcels with
     * a valid ordinal.
     */
    private Action type = Action.unknown;
    private String roomId;
    private String thumbnail;
    /**
     * These package-private fields are assigned directly by TutorExtensionProvider; the numeric
     * ones stay 0 when their field is absent from the XML.
     */
    long time;
    String content;
    int linkId;
    int yyPort;
    String yyIp;
    String queueId;
    int leftMinute;

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Action getType() {
        return type;
    }

    public void setType(Action type) {
        this.type = type;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public String getYyIp() {
        return yyIp;
    }

    public void setYyIp(String yyIp) {
        this.yyIp = yyIp;
    }

    public int getYyPort() {
        return yyPort;
    }

    public void setYyPort(int yyPort) {
        this.yyPort = yyPort;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }
    public int getLeftMinute() {
        return leftMinute;
    }

    public void setLeftMinute(int leftMinute) {
        this.leftMinute = leftMinute;
    }
}
