/*
 * Wraps a stream and drops a leading UTF-8 byte-order mark, passing every other byte through
 * unchanged; the encoding argument is never used.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a text stream without its byte-order mark.
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream mIn;

	public UnicodeInputStream(InputStream in, String defaultEncoding) throws IOException {
		mIn = new PushbackInputStream(in, 4);
		byte[] bom = new byte[3];
		int n = mIn.read(bom, 0, 3);
		boolean utf8Bom = n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF;
		// Bytes that do not form a whole mark are pushed back, so a short or ordinary start reads
		// as before.
		if (!utf8Bom && n > 0) {
			mIn.unread(bom, 0, n);
		}
	}

	@Override
	public int read() throws IOException {
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
