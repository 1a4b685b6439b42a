/*
 * Holds a teacher's profile and statistics: identity and avatar, subjects, follow state, presence,
 * counts, rates, ranks, descriptive text and a recommendation. Most metrics are Strings; presence,
 * queueCount and the three good-count and weekly-average values are ints. Every accessor stores or
 * returns its field unchanged. The follow flag has two readers, getIsFollowed and isFollowed, that
 * return the same field.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so Java derives one from the class shape. Adding,
 * removing or changing fields can make earlier serialized copies unreadable. Every field is a
 * String, int or boolean, so the whole object serializes.
 */
public class TeacherDetails implements Serializable
{

	private String id;

	private String name;

	private String nickName;

	private String avatar;

	private String teachSubjects;

	private boolean isFollowed;

	/**
	 * An int, not a boolean, so any value can be stored; this class attaches no meaning to
	 * particular numbers.
	 */
	private int presence;// 是否在答疑

	/**
	 * Counts and rates such as answeredCount, followedCount, praiseRate, accuracy and efficiency
	 * are Strings, so sorting or arithmetic needs parsing and handling of null.
	 */
	private String answeredCount;

	private String followedCount;

	private String praiseRate;

	private String accuracy;

	private String efficiency;

	private String index;

	private String comprehensiveScore; // 能力综合评分

	private String attitude; // 回答态度

	private String experience; // 老师经历

	private String characteristic;// 老师特点

	private String honor; // 老师荣誉

	/**
	 * totalRank, lastRank, subRank, upRank and avgRanking are all Strings and are set
	 * independently; nothing here computes one from another.
	 */
	private String totalRank;

	private String lastRank;// 上周排名


	private String subRank;


	private String upRank;

	/**
	 * tutorCount is a String while queueCount below is an int, even though both hold counts.
	 */
	private String tutorCount;

	private int queueCount;

	private String ansNum;
    
	private String avgRanking;
	
	private String recommend;

    /**
     * These three values are ints and start at 0, unlike the String metrics above, which start
     * null.
     */
    private int answerGoodCount;

    private int tutorGoodCount;

    private int allRankWeeklyAvg;

	public String getLastRank() {
		return lastRank;
	}

	public void setLastRank(String lastRank) {
		this.lastRank = lastRank;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getTeachSubjects()
	{
		return teachSubjects;
	}

	public void setTeachSubjects(String teachSubjects)
	{
		this.teachSubjects = teachSubjects;
	}

	/**
	 * Returns the same field as isFollowed; either reader works, and both change only through
	 * setIsFollowed.
	 */
	public boolean getIsFollowed()
	{
		return isFollowed;
	}

	public void setIsFollowed(boolean isFollowed)
	{
		this.isFollowed = isFollowed;
	}

	public int getPresence()
	{
		return presence;
	}

	public void setPresence(int presence)
	{
		this.presence = presence;
	}

	public String getAnsweredCount()
	{
		return answeredCount;
	}

	public void setAnsweredCount(String answeredCount)
	{
		this.answeredCount = answeredCount;
	}

	public String getFollowedCount()
	{
		return followedCount;
	}

	public void setFollowedCount(String followedCount)
	{
		this.followedCount = followedCount;
	}

	public String getAvgRanking() {
		return avgRanking;
	}

	public void setAvgRanking(String avgRanking) {
		this.avgRanking = avgRanking;
	}

	public int getQueueCount() {
		return queueCount;
	}

	public void setQueueCount(int queueCount) {
		this.queueCount = queueCount;
	}

	/**
	 * Second reader for isFollowed, matching the usual boolean naming. Keep both in sync if the
	 * field is renamed.
	 */
	public boolean isFollowed()
	{
		return isFollowed;
	}


	public String getComprehensiveScore()
	{
		return comprehensiveScore;
	}

	public void setComprehensiveScore(String comprehensiveScore)
	{
		this.comprehensiveScore = comprehensiveScore;
	}

	public String getAttitude()
	{
		return attitude;
	}

	public void setAttitude(String attitude)
	{
		this.attitude = attitude;
	}

	public String getExperience()
	{
		return experience;
	}

	public void setExperience(String experience)
	{
		this.experience = experience;
	}

	public String getCharacteristic()
	{
		return characteristic;
	}

	public void setCharacteristic(String characteristic)
	{
		this.characteristic = characteristic;
	}

	public String getHonor()
	{
		return honor;
	}

	public void setHonor(String honor)
	{
		this.honor = honor;
	}

	public String getTotalRank() {
		return totalRank;
	}

	public void setTotalRank(String totalRank) {
		this.totalRank = totalRank;
	}

	public String getSubRank() {
		return subRank;
	}

	public void setSubRank(String subRank) {
		this.subRank = subRank;
	}

	public String getUpRank() {
		return upRank;
	}

	public void setUpRank(String upRank) {
		this.upRank = upRank;
	}

	public String getAnsNum()
	{
		return ansNum;
	}

	public void setAnsNum(String ansNum)
	{
		this.ansNum = ansNum;
	}

	public String getPraiseRate()
	{
		return praiseRate;
	}

	public void setPraiseRate(String praiseRate)
	{
		this.praiseRate = praiseRate;
	}

	public String getRecommend()
	{
		return recommend;
	}

	public void setRecommend(String recommend)
	{
		this.recommend = recommend;
	}

	public String getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(String accuracy)
	{
		this.accuracy = accuracy;
	}

	public String getEfficiency()
	{
		return efficiency;
	}

	public void setEfficiency(String efficiency)
	{
		this.efficiency = efficiency;
	}

	public String getIndex()
	{
		return index;
	}

	public void setIndex(String index)
	{
		this.index = index;
	}
	public String getTutorCount() {
		return tutorCount;
	}

	public void setTutorCount(String tutorCount) {
		this.tutorCount = tutorCount;
	}

    public int getAnswerGoodCount() {
        return answerGoodCount;
    }

    public void setAnswerGoodCount( int answerGoodCount ) {
        this.answerGoodCount = answerGoodCount;
    }

    public int getTutorGoodCount() {
        return tutorGoodCount;
    }
    public void setTutorGoodCount( int tutorGoodCount ) {
        this.tutorGoodCount = tutorGoodCount;
    }

    public int getAllRankWeeklyAvg() {
        return allRankWeeklyAvg;
    }

    public void setAllRankWeeklyAvg( int allRankWeeklyAvg ) {
        this.allRankWeeklyAvg = allRankWeeklyAvg;
    }
}
