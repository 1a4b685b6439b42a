/*
 * Gathers everything about one question: attachments, grade, course, teacher, question type, voice
 * settings, room, several number strings, the body text and a remaining-minute count. Attachments
 * are kept in a LinkedHashMap keyed by each attachment's id, so every read method walks them in
 * the order they were first added. getAttaches turns the map into two comma-joined lists of
 * network paths, getImages and getAudio pick attachments by type, and getAudioDuration reads an
 * audio length. allocate returns a new token whose type starts as QUESTION_OFFLINE, with an empty
 * map and null references.
 */
package com.velnovo.laoshibang.datastructure;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class describes the token of question.
 * <p/>
 * It holds the attachments, audios, text content
 * and other information of a question.
 * <p/>
 */
public class QaToken implements Serializable
{
    /**
     * The constants tell offline questions apart from calls and answers in each direction.
     * toString hides that direction: the four call and answer constants all print the same text.
     */
    public enum QaType {
        // For user offline question.
        QUESTION_OFFLINE,
        // For system call teacher
        //   from student to teacher.
        CALL_S2T,
        // For system call teacher
        //   from teacher to student.
        CALL_T2S,
        // For teacher answer new question
        //   from student to teacher.
        ANSWER_S2T,
        // For teacher answer new question
        //   from teacher to student.
        ANSWER_T2S,
        /**
         * The lone semicolon ends the constant list so that a method body can follow inside the
         * enum.
         */
        ;
        /**
         * Maps QUESTION_OFFLINE to "OFFLINE" and each of CALL_S2T, CALL_T2S, ANSWER_S2T and
         * ANSWER_T2S to "QUEUE_TUTOR". "HIDE" is returned only for a constant the switch does not
         * list. With the five constants shown, every one is listed.
         */
        public String toString() {
            String type = "HIDE";
            switch ( this ) {
                case QUESTION_OFFLINE:
                    type = "OFFLINE";
                    break;
                case CALL_S2T:
                    type = "QUEUE_TUTOR";
                    break;
                case CALL_T2S:
                    type = "QUEUE_TUTOR";
                    break;
                case ANSWER_S2T:
                    type = "QUEUE_TUTOR";
                    break;
                case ANSWER_T2S:
                    type = "QUEUE_TUTOR";
                    break;
            }
            return type;
        }
    }

    public QaRoom getRoom() {
        return mRoom;
    }

    public void setRoom( QaRoom room ) {
        this.mRoom = room;
    }

    public Grade getGrade() {
        return mGrade;
    }

    public void setGrade( Grade grade ) {
        this.mGrade = grade;
    }

    public Course getCourse() {
        return mCourse;
    }

    public void setCourse( Course course ) {
        this.mCourse = course;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    public void setTeacher( Teacher teacher ) {
        this.mTeacher = teacher;
    }

    public QaType getType() {
        return type;
    }

    public void setType( QaType type ) {
        this.type = type;
    }

    public VoiceConfig getVConfig() {
        return vConfig;
    }

    public void setVConfig( VoiceConfig vConfig ) {
        this.vConfig = vConfig;
    }

    /**
     * Same as calling the constructor: type is QUESTION_OFFLINE, the attach map is empty, the
     * other references are null and leftMinute is 0.
     */
    public static QaToken allocate() {
        QaToken token = new QaToken();
        return token;
    }

    // Linked hash map preserves the insertion order.
    Map<String, Attach> attachMap = new LinkedHashMap<String, Attach>();
    // Grade category of the question.
    Grade mGrade;
    // Course category of the question.
    Course mCourse;
    // Teacher
    Teacher mTeacher;
    // Different type of this question.
    QaType type = QaType.QUESTION_OFFLINE;
    // Store the voice configuration information.
    VoiceConfig vConfig;
    /**
     * Room this question belongs to; it stays null until setRoom is called.
     */
    QaRoom mRoom;

    // question number
    String mQuestionNum;
    // tutor number.
    String mTutorNum;
    // queue number.
    String mQueueNum;
    // Body content for question.
    String mContent;

    // The remaining minutes.
    int leftMinute;

    /**
     * Keys on attach.id, so a second attachment with the same id replaces the first but keeps the
     * first one's position in iteration order. A null attach throws NullPointerException when its
     * id is read.
     */
    public void addAttach( Attach attach ) {
        this.attachMap.put( attach.id, attach );
    }

    /**
     * Removing an id that is not in the map leaves the map unchanged.
     */
    public void removeAttach( String id ) {
        this.attachMap.remove( id );
    }

    /**
     * Returns null when there are no attachments. Otherwise it returns {images, audios}: each
     * entry joins, in insertion order, the non-empty netPath values of that type with commas. An
     * entry is "" when no attachment of that type has a path. Example: image a, audio x, image b
     * gives {"a,b", "x"}.
     */
    public String[] getAttaches(){
        if (attachMap.size()>0) {
            StringBuffer audios = new StringBuffer();
            StringBuffer images = new StringBuffer();
            for (Attach value : attachMap.values()) {
                if (value.getType() == Attach.Type.image) {
                    // This unbraced if covers the whole inner if/else, so attachments with a null
                    // or empty path add nothing and no stray comma.
                    if (!TextUtils.isEmpty(value.netPath))
                        if (images.length() == 0) {
                            images.append(value.netPath);
                        } else {
                            images.append(",").append(value.netPath);
                        }
                } else if (value.getType() == Attach.Type.audio) {
                    if (!TextUtils.isEmpty(value.netPath))
                        if (audios.length() == 0) {
                            audios.append(value.netPath);
                        } else {
                            audios.append(",").append(value.netPath);
                        }
                }
            }
            return new String[]{images.toString(), audios.toString()};
        }else {
            return null;
        }
    }
    /**
     * Builds a new list on each call, in insertion order. The list is empty, not null, when there
     * are no image attachments.
     */
    public List<Attach> getImages() {
        List<Attach> mList = new ArrayList<>();
        for(Attach value : attachMap.values()){
            if(value.getType() == Attach.Type.image){
                mList.add(value);
            }
        }
        return mList;
    }
    /**
     * Starts from a new Audio, so the result is never null: with no audio attachment the caller
     * gets that blank Audio. The loop does not stop early, so with several audio attachments the
     * last one added is returned.
     */
    public Audio getAudio(){
        Audio audio = new Audio();
        for(Attach value : attachMap.values()){
            if(value.getType() == Attach.Type.audio){
                // The cast requires every audio-typed attachment to be an Audio instance; any
                // other object throws ClassCastException.
                audio = (Audio) value;
            }
        }
        return audio;
    }
    /**
     * Returns as soon as it finds an audio, so with several audio attachments it reads the first
     * one, while getAudio returns the last. Returns 0 when there is none.
     */
    public long getAudioDuration(){
        for(Attach value : attachMap.values()){
            if(value.getType() == Attach.Type.audio){
               return ((Audio)value).duration;
            }
        }
        return 0;
    }

    public String getQuestionNum() {
        return mQuestionNum;
    }

    public void setQuestionNum( String questionNum ) {
        this.mQuestionNum = questionNum;
    }

    public String getQueueNum() {
        return mQueueNum;
    }

    public void setQueueNum( String mQueueNum ) {
        this.mQueueNum = mQueueNum;
    }

    public String getTutorNum() {
        return mTutorNum;
    }


    public void setTutorNum( String tutorNum ) {
        this.mTutorNum = tutorNum;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent( String content ) {
        this.mContent = content;
    }

    public int getLeftMinute() {
        return leftMinute;
    }

    /**
     * Stored as given, with no range check, so zero or negative values are kept as they are.
     */
    public void setLeftMinute( int mLeftMinute ) {
        this.leftMinute = mLeftMinute;
    }
}
