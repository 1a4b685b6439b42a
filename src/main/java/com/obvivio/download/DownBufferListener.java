package com.obvivio.download;

/**
 * Receives per-read progress; DownloadCenter fans each call out to every callback registered for
 * the block's id.
 */
public interface DownBufferListener {

	/**
     * 缓冲状态实时更新接口
     * 每次读取bytes之后会调用该方法，可以累加获取总的文件下载个数，或者根据速度计算进度条位置
     *
     * @param read       一次读取到的byte个数
     * @param contentLen Content-Length里面的文件全部长度
     * @param  speed 下载速度（字节/s）
     */
	void buffered(FileBlock fileBlock, int read, int contentLen,
			double speed);
}
