/*
 * Holds the state of one question being asked: a step counter, an AnswerType, text and picture
 * content, room fields and timing, plus an AnswerParameter with grade, subject and teacher. It is
 * Parcelable, so it can be passed between Android components, with writeToParcel and CREATOR
 * moving every field in one fixed order. check() validates what the user must supply at step 1,
 * and setStartTime derives offsetTime from the clock.
 */
package com.velnovo.laoshibang.datastructure;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velnovo.laoshibang.util.AlertUtil;

@Deprecated
public class AnswerBlock implements Parcelable {
	
	/**
	 * Starts at 0 from the constructor and at 1 from allocate(); nextStep adds one, and check()
	 * only validates when it equals 1.
	 */
	private int step;
	private AnswerType type;

	private String contentTxt;
	private String contentPic;

	private String contentPicRemote;
	
	private String contentPicRemoteEncode;

	private String question;
	private String questionN;
	private String roomJid;
	private String roomN;

	private long startTime;
	/**
	 * Set only by setStartTime, as the current time minus startTime in milliseconds.
	 */
	private long offsetTime;
	
	private AnswerParameter parameter;

	/**
	 * Use this rather than the constructor to start at step 1, the step that check() validates.
	 */
	public static AnswerBlock allocate() {
		AnswerBlock ab = new AnswerBlock();
		ab.step = 1;
		return ab;
	}

	public AnswerBlock() {
		parameter = new AnswerParameter();
		type = AnswerType.QUESTION_OFFLINE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(step);  
		// The type is stored by ordinal, so reordering or inserting AnswerType constants changes
		// how existing parcels are read back.
		dest.writeInt(type.ordinal()); 
		dest.writeString(contentTxt);
		dest.writeString(contentPic);
		dest.writeString(contentPicRemote);
		dest.writeString(contentPicRemoteEncode);
		dest.writeString(question);
		dest.writeString(questionN);
		dest.writeString(roomJid);
		dest.writeString(roomN);
		dest.writeLong(startTime);
		dest.writeLong(offsetTime);
		dest.writeParcelable(parameter, flags);
	}

	public static final Parcelable.Creator<AnswerBlock> CREATOR = new Parcelable.Creator<AnswerBlock>() {
		public AnswerBlock createFromParcel(Parcel source) {
			// Reads in exactly the order writeToParcel wrote; the constructor's default
			// AnswerParameter is replaced by the one read.
			AnswerBlock ab = new AnswerBlock();
			ab.step = source.readInt();
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
			ab.type = AnswerType.values()[source.readInt()];
			ab.contentTxt = source.readString();
			ab.contentPic = source.readString();
			ab.contentPicRemote = source.readString();
			ab.contentPicRemoteEncode = source.readString();
			ab.question = source.readString();
			ab.questionN = source.readString();
			ab.roomJid = source.readString();
			ab.roomN = source.readString();
			ab.startTime = source.readLong();
			ab.offsetTime = source.readLong();
			ab.parameter = source.readParcelable(AnswerBlock.class.getClassLoader());
			return ab;
		}

		public AnswerBlock[] newArray(int size) {
			return new AnswerBlock[size];
		}
	};

	public String getContentTxt() {
		return contentTxt;
	}

	public void setContentTxt(String contentTxt) {
		this.contentTxt = contentTxt;
	}

	public String getContentPic() {
		return contentPic;
	}

	public void setContentPic(String contentPic) {
		this.contentPic = contentPic;
	}

	public void nextStep() {
		step += 1;
	}

	public void setContentPicRemote(String contentPicRemote) {
		this.contentPicRemote = contentPicRemote;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getContentPicRemote() {
		return contentPicRemote;
	}

	public void setParameter(Grade grade, Course subject) {
		parameter.mGrade = grade;
		parameter.mSubject = subject;
	}
	
	public void setParameter(Teacher teacher) {
		parameter.mTeacher = teacher;
	}
	
	public AnswerParameter getParameter() {
		return parameter;
	}

	/**
	 * At step 1 it shows a toast and fails when grade and subject are both null (either one is
	 * enough) or when text and picture are both empty; any other step passes. E.g. grade set,
	 * subject null and text "x" returns true.
	 */
	public boolean check(Context mContext) {
		switch (step) {
		case 1:
			if (parameter.mGrade == null && parameter.mSubject == null) {
				AlertUtil.showToast(mContext, "请选择年级科目");
				return false;
			}
			if (TextUtils.isEmpty(contentTxt)
					&& TextUtils.isEmpty(contentPic)) {
				AlertUtil.showToast(mContext, "请输入提问内容");
				return false;
			}
			return true;
		}
		return true;
	}

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}
	
	public String getRoomJid() {
		return roomJid;
	}
	
	public String getQuestionN() {
		return questionN;
	}

	public void setQuestionN(String questionN) {
		this.questionN = questionN;
	}

	public AnswerType getType() {
		return type;
	}

	public void setType(AnswerType type) {
		this.type = type;
	}

	public String getRoomN() {
		return roomN;
	}

	public void setRoomN(String roomN) {
		this.roomN = roomN;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
		// E.g. a startTime 5000 ms before now gives offsetTime 5000; a startTime in the future
		// gives a negative offset.
		offsetTime = System.currentTimeMillis() - startTime;
	}
	
	public long getOffsetTime() {
		return offsetTime;
	}
	

	public String getContentPicRemoteEncode() {
		return contentPicRemoteEncode;
	}

	public void setContentPicRemoteEncode(String contentPicRemoteEncode) {
		this.contentPicRemoteEncode = contentPicRemoteEncode;
	}

	public static enum AnswerType {
		QUESTION_OFFLINE, CALL_S2T, CALL_T2S, ANSWER_S2T, ANSWER_T2S;

		/**
		 * QUESTION_OFFLINE maps to OFFLINE and the four call and answer types all map to
		 * QUEUE_TUTOR; HIDE is returned only for a constant with no case here.
		 */
		public String toString() {
			String type = "HIDE";
			switch (this) {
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

	/**
	 * Its three fields are written and read as Serializable objects in the order grade, subject,
	 * teacher.
	 */
	public static class AnswerParameter implements Parcelable {
		
		public Grade mGrade;
		public Course mSubject;
		public Teacher mTeacher;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(mGrade);
			dest.writeSerializable(mSubject);
			dest.writeSerializable(mTeacher);
		}
		
		public static final Parcelable.Creator<AnswerParameter> CREATOR = new Parcelable.Creator<AnswerParameter>() {
			public AnswerParameter createFromParcel(Parcel source) {
				AnswerParameter at = new AnswerParameter();
				at.mGrade = (Grade) source.readSerializable();
				at.mSubject = (Course) source.readSerializable();
				at.mTeacher = (Teacher) source.readSerializable();
				return at;
			}

			public AnswerParameter[] newArray(int size) {
				return new AnswerParameter[size];
			}
		};
	}

}
