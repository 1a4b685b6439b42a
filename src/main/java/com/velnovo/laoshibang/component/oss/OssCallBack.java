package com.velnovo.laoshibang.component.oss;

/** Upload events; OssCenter delivers them on the main thread. */
public interface OssCallBack {
	void onSuccess(String objectKey, String url);

	/**
	 * byteCount is the running total sent; totalSize is at least 1.
	 */
	void onProgress(String objectKey, int byteCount, int totalSize);

	void onFailure(String objectKey, OssException ossException);
}
