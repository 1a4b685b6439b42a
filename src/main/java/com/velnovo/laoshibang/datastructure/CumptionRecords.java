/*
 * Holds one consumption record as a long time value and a text entry. Both fields are public, so
 * code can skip the accessors.
 */
package com.velnovo.laoshibang.datastructure;

/**
 * 消费记录
 */

public class CumptionRecords
{
	/**
	 * Public and unchecked; the class sets no unit or range for this value.
	 */
	public long recordTime;

	public String recordContent;

	public String getRecordContent() {
		return recordContent;
	}

	public void setRecordContent(String recordContent) {
		this.recordContent = recordContent;
	}

	
	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}
}
