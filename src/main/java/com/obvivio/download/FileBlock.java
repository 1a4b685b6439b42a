/*
 * Describes one download: its url, its save path, an int id and an optional callback. The id is
 * either given or taken from the url's hash, and DownloadCenter keys its task and listeners by
 * that id.
 */
package com.obvivio.download;

public class FileBlock {

	protected String url;
	protected String savePath;
	protected int id;
	protected DownloadCallback callback;

	/**
	 * 没有唯一的标识时用url的哈希作为标识
	 * 
	 * @param url
	 *            下载的url
	 * @param savePath
	 *            保存的路径
	 */
	public FileBlock(String url, String savePath, DownloadCallback call) {
		// Two blocks with the same url get the same id and so share one download task.
		this.id = url.hashCode();
		this.url = url;
		this.savePath = savePath;
		callback = call;
	}

	/**
	 * @param id
	 *            id,标识具体的缓冲块
	 * @param url
	 *            下载的url
	 * @param savePath
	 *            保存的路径
	 */
	public FileBlock(int id, String url, String savePath, DownloadCallback call) {
		this.id = id;
		this.url = url;
		this.savePath = savePath;
		callback = call;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileBlock) {
			// Equality compares ids only, ignoring url, path and callback.
			return id == ((FileBlock) o).id;
		}
		return false;
	}

	public String getUrl() {
		return url;
	}

	public String getSavePath() {
		return savePath;
	}

	public int getId() {
		return id;
	}

}
