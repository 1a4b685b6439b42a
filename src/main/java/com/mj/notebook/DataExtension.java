package com.mj.notebook;

/**
 * Board data in the binary form that is sent.
 */
public interface DataExtension {
	Object getData();

	/**
	 * For a stroke, PathExtension gives the byte layout.
	 */
	byte[] toBinary();
}
