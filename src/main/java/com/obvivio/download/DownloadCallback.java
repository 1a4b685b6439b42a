package com.obvivio.download;

/**
 * Lifecycle callbacks for one block; DownloadCenter drops a block's listeners after completed,
 * failed or canceled, so later events reach none of them.
 */
public interface DownloadCallback extends DownBufferListener {

	/**
	 * 文件被完全下载完毕后的回调接口
	 * 
	 * @param dt
	 *            :目标文件
	 */
	void completed(FileBlock dt);

	/**
	 * 文件开始被缓冲下载之后的回调接口
	 * 
	 * @param dt
	 *            :目标文件
	 */
	void started(FileBlock dt);

	/**
	 * 下载缓冲恢复后的操作接口
	 * 
	 * @param dt
	 *            :目标文件
	 */
	void restarted(FileBlock dt, int writed, int length, double speed);

	/**
	 * 文件被中断后的操作接口,避免在该接口实现做存储耗时操作
	 * 
	 * @param dt
	 *            :目标文件
	 */
	void pasued(FileBlock dt);

	/**
	 * 文件下载失败之后的操作接口
	 * 
	 * @param dt
	 *            :目标文件
	 */
	void failed(FileBlock dt);

	/**
	 * 下载任务被取消时的操作接口,避免在该接口实现做存储耗时操作
	 * 
	 * @param dt
	 */
	void canceled(FileBlock dt);
}
