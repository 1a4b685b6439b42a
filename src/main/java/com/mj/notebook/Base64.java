package com.mj.notebook;

/**
 * Base64 text of the binary path data.
 */
public class Base64 {
	/**
	 * Standard alphabet with padding and no line breaks.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks and spaces (e.g. from XML text) are skipped. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
