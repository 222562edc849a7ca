package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

class ApplicationOutputStream extends OutputStream {

	// connection that owns this stream.
	private SSLSocketImpl connection;

	// output buffer of record
	OutputRecord buffer;

	/*
	 * Single byte buffer for writing.
	 */
	private final byte[] singleByte = new byte[1];

	/*
	 * Construct an OutputStream that writes records
	 * through the given connection.
	 */
	ApplicationOutputStream(SSLSocketImpl c) {
		buffer = new OutputRecord((byte) 23);
		connection = c;	    	
	}

	/*
	 * Write a buffer full of data. Any exception is passed
	 * to the connection.
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException {

		connection.ensureOpen();

		try {

			do {
				// write as much as fits into the current record.
				int numOfCryptBytes = Math.min(len, buffer.freeSpace());
				if (numOfCryptBytes > 0) {
					buffer.write(b, off, numOfCryptBytes);
					off += numOfCryptBytes;
					len -= numOfCryptBytes;
				}

				connection.writeRecord(buffer);
				connection.ensureOpen();

			} while(len > 0);

		} 	
		catch (Exception e) {
			connection.handleException(e);
		}
	}

	/*
	 * Write a byte ...
	 */
	public synchronized void write(int i) throws IOException {
		singleByte[0] = (byte)i;
		write(singleByte, 0, 1);
	}

	/*
	 * Close out the output stream.
	 */
	public synchronized void close() throws IOException {	
		connection.close();
	}
}
