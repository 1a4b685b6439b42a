package com.mj.notebook;

/**
 * Encoded data that arrived for a board; decode gives it back in the sender's page coordinates.
 */
public interface NBDataEncrypt {
	/**
	 * Runs on the receiver's worker. A RuntimeException drops only this item.
	 */
	NBData decode();
}
