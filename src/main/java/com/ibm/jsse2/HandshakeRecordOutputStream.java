/*
 * Collects handshake bytes into one outgoing record of content type 22, the TLS handshake type,
 * and hands that record to the owning connection when it fills or is flushed. The constructor
 * stamps the record with the fragment and hello versions and the handshake hash. Callers then
 * encode fields through the writeUint and writeVector helpers, which write big-endian and flush
 * first so that a fixed-size field never straddles two records.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class HandshakeRecordOutputStream extends OutputStream {

	// connection that owns this stream.
	private SSLSocketImpl connection;

	// output buffer of record
	OutputRecord buffer;

	/*
	 * Construct an OutputStream that writes records
	 * through the given connection.
	 */
	HandshakeRecordOutputStream(ProtocolVersion fragmentVersion,
			ProtocolVersion helloVersion, 
			HandshakeHash handshakeHash, SSLSocketImpl c) {

		super();
		buffer = new OutputRecord((byte) 22);
		buffer.setVersion(fragmentVersion);
		buffer.setHelloVersion(helloVersion);			
		buffer.setHandshakeHash(handshakeHash);	  

		connection = c;
	}

	/**
	 * Discards whatever is pending in the record without sending it.
	 */
	void flushBuffer() {
		buffer.reset();
	}

	public void write(byte b[], int off, int len) throws IOException {
		while (len > 0) {
			// write as much as fits into the current record, flush when it is full.
			int numOfBytesToWrite = Math.min(len, buffer.freeSpace());

			// A full record is sent first, and the same remaining bytes are retried on the next
			// pass of the loop.
			if (numOfBytesToWrite == 0) {
				flush();
			} else {
				buffer.write(b, off, numOfBytesToWrite);
				off += numOfBytesToWrite;
				len -= numOfBytesToWrite;
			}
		}
	}

	public void write(int i) throws IOException {
		if (buffer.freeSpace() < 1) {
			flush();
		}
		buffer.write(i);
	}

	public void flush() throws IOException {
		try {
			connection.writeRecord(buffer);
		} catch (IOException e) {
			// The failure is reported to the connection before the original exception propagates
			// to the caller.
			connection.handleWriteFailure(true);
			throw e;
		}
	}

	void writeUint8(int i) throws IOException {
		buffer.write(i);
	}

	void writeUint16(int i) throws IOException {
		if (buffer.freeSpace() < 2) {
			flush();
		}
		// Bytes go out in big-endian order: for 0x0102 the first call passes 0x01 (i >> 8).
		buffer.write(i >> 8);
		buffer.write(i);
	}

	void writeUint24(int i) throws IOException {
		if (buffer.freeSpace() < 3) {
			flush();
		}
		buffer.write(i >> 16);
		buffer.write(i >> 8);
		buffer.write(i);
	}

	void writeUint32(int i) throws IOException {
		if (buffer.freeSpace() < 4) {
			flush();
		}
		buffer.write(i >> 24);
		buffer.write(i >> 16);
		buffer.write(i >> 8);
		buffer.write(i);
	}

	void writeVector8(byte b[]) throws IOException {
		if (b == null) {
			writeUint8(0);
			return;
		}
		writeUint8(b.length);
		// The length prefix is followed by the raw bytes. A null array becomes a zero length with
		// no body, which is the same encoding as an empty array.
		write(b, 0, b.length);
	}

	public void writeVector16(byte b[]) throws IOException {
		if (b == null) {
			writeUint16(0);
			return;
		}
		writeUint16(b.length);
		write(b, 0, b.length);
	}

	void writeVector24(byte b[]) throws IOException {
		if (b == null) {
			writeUint24(0);
			return;
		}
		writeUint24(b.length);
		write(b, 0, b.length);
	}
}
