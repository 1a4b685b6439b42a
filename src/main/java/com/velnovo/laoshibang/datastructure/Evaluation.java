/*
 * Holds one teacher evaluation entry: teacher name, tutor number, avatar link, an answer time and
 * a rank flag. Plain accessors read and write these private fields with no checks.
 */
package com.velnovo.laoshibang.datastructure;

public class Evaluation
{
	private String teachName;

	/**
	 * The accessor comes before its field, which Java allows; field order does not change
	 * behaviour.
	 */
	public String getTutorNumber() {
		return tutorNumber;
	}

	public void setTutorNumber(String tutorNumber) {
		this.tutorNumber = tutorNumber;
	}

	private String tutorNumber;

	private String teachHeadUrl;
	
	private long ansTime;
	
	/**
	 * False until setIsRank is called.
	 */
	private boolean isRank;
	
	public String getTeachName()
	{
		return teachName;
	}

	public void setTeachName(String teachName)
	{
		this.teachName = teachName;
	}

	public String getTeachHeadUrl()
	{
		return teachHeadUrl;
	}

	public void setTeachHeadUrl(String teachHeadUrl)
	{
		this.teachHeadUrl = teachHeadUrl;
	}

	public long getAnsTime()
	{
		return ansTime;
	}

	public void setAnsTime(long ansTime)
	{
		this.ansTime = ansTime;
	}
	
	/**
	 * Named getIsRank rather than isRank, so tools that expect the is-prefix for booleans will not
	 * match it.
	 */
	public boolean getIsRank()
	{
		return isRank;
	}

	public void setIsRank(boolean isRank)
	{
		this.isRank = isRank;
	}
}
