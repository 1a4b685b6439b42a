/*
 * Writes one multipart part. header builds the boundary line, Content-Disposition and optional
 * Content-Type. send writes that header, the subclass data and a trailing CRLF, and length adds up
 * the same three pieces so a declared length matches the bytes sent.
 */
package com.mj.ahttp.apachebase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {
	static final byte[] CRLF = {'\r', '\n'};
	protected final String name;
	protected final String contentType;
	protected final String charset;

	protected Part(String name, String contentType, String charset) {
		this.name = name;
		this.contentType = contentType;
		this.charset = charset;
	}

	public String getName() {
		return name;
	}

	/** The file name sent in Content-Disposition, or null for a plain field. */
	protected String dispositionFileName() {
		return null;
	}

	protected abstract long lengthOfData() throws IOException;

	protected abstract void sendData(OutputStream out) throws IOException;

	/**
	 * For a StringPart named a with boundary B this gives "--B", then Content-Disposition:
	 * form-data; name="a", then Content-Type: text/plain; charset=US-ASCII, each line ended by
	 * CRLF and followed by an empty line.
	 */
	private byte[] header(String boundary) {
		StringBuilder sb = new StringBuilder("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (dispositionFileName() != null) sb.append("; filename=\"").append(dispositionFileName()).append('"');
		sb.append("\r\n");
		if (contentType != null) {
			sb.append("Content-Type: ").append(contentType);
			if (charset != null) sb.append("; charset=").append(charset);
			sb.append("\r\n");
		}
		// The empty line ends the part's headers. UTF-8 is used both here and when counting in
		// length, so the two agree.
		return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	long length(String boundary) throws IOException {
		// Must count exactly what send writes, or MultipartEntity declares a wrong Content-Length.
		return header(boundary).length + lengthOfData() + CRLF.length;
	}

	void send(OutputStream out, String boundary) throws IOException {
		out.write(header(boundary));
		sendData(out);
		// Ends the data before the next part's boundary line or the closing delimiter.
		out.write(CRLF);
	}
}
