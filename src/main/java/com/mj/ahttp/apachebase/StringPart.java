/*
 * A text field part sent as text/plain, encoded once at construction in the given charset or
 * US-ASCII.
 */
package com.mj.ahttp.apachebase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringPart extends Part {
	private final byte[] content;

	public StringPart(String name, String value, String charset) {
		super(name, "text/plain", charset == null ? "US-ASCII" : charset);
		// Charset.forName throws for an unknown charset name.
		content = value.getBytes(Charset.forName(this.charset));
	}

	@Override
	protected long lengthOfData() {
		return content.length;
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		out.write(content);
	}
}
