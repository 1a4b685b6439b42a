/*
 * A multipart request body that reports upload progress. writeTo wraps the destination stream in a
 * CountingOutputStream, which forwards each write. After each write it calls the IOBufferListener
 * with the owning RequestParameter, the running byte count and the entity's total length.
 */
package com.mj.ahttp;

import com.mj.ahttp.apachebase.MultipartEntity;
import com.mj.ahttp.apachebase.Part;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressMultipartEntity extends MultipartEntity {

    private IOBufferListener ioListener;

    private RequestParameter rq;

    public ProgressMultipartEntity(Part[] part, RequestParameter rq) {
        super(part);
        this.rq = rq;
    }

    public void setIOListener(IOBufferListener ioListener) {
        this.ioListener = ioListener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.ioListener));
    }

    public class CountingOutputStream extends FilterOutputStream {

        private final IOBufferListener listener;

        private long transferred;
        private long length = 0L;

        public CountingOutputStream(final OutputStream out,
                                    final IOBufferListener listener) {
            super(out);
            this.listener = listener;
            transferred = 0;
            // The enclosing entity's content length is read once, here. With 1000 bytes in total,
            // writes of 400 and then 600 bytes report 400/1000, then 1000/1000.
            length = getContentLength();

        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The whole slice goes straight to the wrapped stream rather than through
            // FilterOutputStream's byte-by-byte default, so progress is reported once per chunk.
            out.write(b, off, len);
            this.transferred += len;
            if (this.listener != null) {
                this.listener.upBufferd(rq, this.transferred, this.length);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            if (this.listener != null) {
                this.listener.upBufferd(rq, this.transferred, this.length);
            }
        }

    }
}
