package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends InputStream {

	private static final byte [] skipBuffer = new byte[1024]; // for skip.

	// connection that owns this stream.
	private SSLSocketImpl connection;

	// input buffer of record
	InputRecord buffer;

	/*
	 * Single byte buffer for reading.
	 */
	private final byte[] singleByte = new byte[1];

	/*
	 * Construct a stream that reads records through the given connection.
	 */
	RecordInputStream(SSLSocketImpl c) {
		buffer = new InputRecord();
		connection = c;
	}

	/*
	 * The number of bytes immediately readable.
	 */
	public int available()
	throws IOException {

		/*
		 * Return number of bytes available to be read.
		 * Returns 0 if the connection is closed or the
		 * record buffer is not readable.
		 */

		return ((connection.isClosed() || !buffer.isReadable())
				? 0 : buffer.available());
	}

	/*
	 * Read a single byte.
	 */
	public synchronized int read()
	throws IOException {
		int n = read(singleByte, 0, 1);
		return (n <= 0) ? -1 : (singleByte[0] &0xFF);
	}

	/*
	 * Read a buffer full of bytes, returns -1 on error.
	 *
	 * Any exception is passed to the connection and -1 is returned.
	 */
	public synchronized int read(byte[] b, int off, int len)
	throws IOException {

		if (len == 0) {
			return 0;
		}

		/*
		 * Check for closure.
		 */
		if (connection.isClosed()) {
			return -1;
		}

		try {
			do {
				int howmuch = 0;
				if (buffer.available() != 0) {
					if (len <= buffer.available())
						howmuch = len;
					else
						howmuch = buffer.available();
				}

				if (howmuch != 0)
					return buffer.read(b, off, howmuch);
				else {
					connection.readRecord(buffer);
				}
			} while (!connection.checkOpen());

			// EOF.

			return -1;  
		} 
		catch (Exception e) {
			connection.handleException(e);
			return -1;
		}
	}

	/*
	 * skip over n bytes.
	 */
	public synchronized long skip(long n)
	throws IOException {
		long skipped = 0;

		while (n > 0) {
			int len = (int) Math.min(n, skipBuffer.length);
			int r = read(skipBuffer, 0, len);
			if (r <= 0) {
				break;
			}
			n -= r;
			skipped += r;
		}

		return skipped;
	}

	/*
	 * Close the input stream.
	 */
	public synchronized void close() throws IOException {
		connection.close();
	}
}
