/*
 * Builds a multipart/form-data entity: each Part writes its own boundary line, headers, data and
 * CRLF, and a closing delimiter follows the last part. The declared length is the sum of the
 * parts' computed lengths, so it must match the bytes writeTo produces.
 */
package com.mj.ahttp.apachebase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * multipart/form-data body made of Parts.
 */
public class MultipartEntity extends AbstractHttpEntity {
	private final Part[] parts;
	/**
	 * 32 hex digits from a random UUID after four dashes, so the boundary is unlikely to appear in
	 * any part's data.
	 */
	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

	public MultipartEntity(Part[] parts) {
		this.parts = parts;
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	@Override
	public boolean isRepeatable() {
		// Each write re-reads the parts from their sources, so the body can be sent again.
		return true;
	}

	@Override
	public long getContentLength() {
		try {
			long len = 0;
			for (Part p : parts) len += p.length(boundary);
			return len + ("--" + boundary + "--\r\n").length();
		} catch (IOException e) {
			// -1 tells HttpClient the length is unknown.
			return -1;
		}
	}

	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		// The whole body is buffered in memory first.
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (Part p : parts) p.send(out, boundary);
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
