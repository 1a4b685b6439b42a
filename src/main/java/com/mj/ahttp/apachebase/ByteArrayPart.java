/*
 * A multipart part whose data is an in-memory byte array, sent as application/octet-stream under
 * the given file name. Its length is the array length.
 */
package com.mj.ahttp.apachebase;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayPart extends Part {
	private final String fileName;
	private final byte[] data;

	public ByteArrayPart(String name, String fileName, byte[] data) {
		// A null charset keeps the charset parameter off the Content-Type line.
		super(name, "application/octet-stream", null);
		this.fileName = fileName;
		this.data = data;
	}

	@Override
	protected String dispositionFileName() {
		return fileName;
	}

	@Override
	protected long lengthOfData() {
		return data.length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		out.write(data);
	}
}
