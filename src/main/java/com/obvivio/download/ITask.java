package com.obvivio.download;

public interface ITask {

	/**
	 * Status values returned by getSatus; downFile only reacts to IDLE, DOWNLOADING and PAUSED.
	 */
	public static final int
	/** 空闲任务 */
	IDLE = 0,
	/** 下载中 */
	DOWNLOADING = 1,
	/** 暂停 */
	PAUSED = 2,
	/** 取消,再起效 */
	CANCELED = 3,
	/** 下载失败,再起启动 */
	FAILED = 4,
	/** 下载成功 */
	COMPLETE = 5;

	/**
	 * 执行任务
	 */
	public Runnable process();

	/**
	 * 执行暂停任务，如果任务没有执行，则无效
	 */
	public void pause();

	/**
	 * 开始恢复之前的任务，如果任务不是暂停则无效
	 */
	public void start();

	/**
	 * 取消所执行的任务，直到下次重新执行任务，则重新开始新的任务（未开始会直接中断）
	 */
	public void cancel();

	/**
	 * 释放资源
	 */
	public void release();

	/**
	 * 获取当前任务的状态
	 * 
	 * @return
	 */
	public int getSatus();

}
