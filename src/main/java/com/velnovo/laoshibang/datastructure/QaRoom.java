package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

/**
 * This class defines a question room.
 * <p/>
 * A question room is a conference room for group
 * chat.
 * <p/>
 */
public class QaRoom implements Serializable
{
    // The name of group room.
    String mucId;

    // The started time of group room.
    private long startTime;
    // The offset between local time and the room start time.
    private long offsetTime;

    /**
     * mucId has no access modifier, so code in the same package can change it without this setter.
     */
    public String getMucId()
    {
        return mucId;
    }

    public void setMucId( String mucId )
    {
        this.mucId = mucId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Computed only in setStartTime, so it stays 0 until a start time is set.
     */
    public long getOffsetTime()
    {
        return offsetTime;
    }
    /**
     * Set start time and calculate the time offset
     * between the local time and the given start time.
     *
     * @param startTime: The server start time of
     *                   conference room.
     */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
        // The offset depends on the device clock at the moment of the call. For example, with a
        // local time of 10,000 and a start time of 4,000 the offset is 6,000. Setting the same
        // start time again later gives a larger offset.
        this.offsetTime = System.currentTimeMillis() - startTime;
    }
}
