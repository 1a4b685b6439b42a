/*
 * A multipart part that streams a file's bytes. The file name becomes the disposition filename,
 * and the content type defaults to application/octet-stream.
 */
package com.mj.ahttp.apachebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends Part {
	private final File file;

	public FilePart(String name, File file, String contentType, String charset) throws FileNotFoundException {
		super(name, contentType == null ? "application/octet-stream" : contentType, charset);
		// Both checks run at construction, so a missing or unreadable file fails here rather than
		// mid-request.
		if (!file.isFile()) throw new FileNotFoundException("File is not a normal file: " + file);
		if (!file.canRead()) throw new FileNotFoundException("File is not readable: " + file);
		this.file = file;
	}

	public String getFileName() {
		return file.getName();
	}

	@Override
	protected String dispositionFileName() {
		return file.getName();
	}

	@Override
	protected long lengthOfData() {
		// Read each time the length is asked for, so the file must not change between sizing the
		// body and sending it.
		return file.length();
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		// Copies in 4 KB chunks and closes the file even when a write fails.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}
