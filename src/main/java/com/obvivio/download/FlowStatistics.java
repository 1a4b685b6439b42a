/*
 * Reports a download's current speed and downloaded byte count.
 */
package com.obvivio.download;

public interface FlowStatistics {
	/** 获取当前下载速度 */
	public abstract double getSpeed();

	/** 获取当前下载字节数 */
	public abstract long getDownByte();
}
