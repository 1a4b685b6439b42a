/*
 * Receives upload and download progress as bytes so far against total length.
 */
package com.mj.ahttp;

public interface IOBufferListener {

	void upBufferd(RequestParameter requestParameter, long up, long totalLength);

	void downBufferd(RequestParameter requestParameter, long down,
			long totalLength);

}
