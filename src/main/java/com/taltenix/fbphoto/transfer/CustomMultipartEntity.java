/*
 * Counts the bytes of a multipart body as it is written. Each write is forwarded unchanged, and
 * then the running total goes to a listener. The count restarts at zero on each writeTo call.
 */
package com.taltenix.fbphoto.transfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports the number of bytes written so far while it is sent.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	public static interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			long mTransferred = 0;

			// Without this override, FilterOutputStream would send arrays one byte at a time
			// through write(int).
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mTransferred += len;
				// The listener gets the cumulative total after the bytes are out, e.g. 4096 and
				// then 4196 for writes of 4096 and 100 bytes.
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mTransferred++;
				mListener.transferred(mTransferred);
			}
		});
	}
}
