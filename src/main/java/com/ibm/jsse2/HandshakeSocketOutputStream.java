/*
 * Buffers handshake bytes into a content type 22 record and sends it either through a socket or
 * through an engine, depending on which constructor built the stream. Each constructor sets just
 * one of socket and engine, and flush follows that choice: the socket path writes the record at
 * once, while the engine path hands an EngineOutputRecord to the engine. Field helpers encode
 * big-endian integers and length-prefixed vectors, flushing first so that a fixed-size field stays
 * within one record.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class HandshakeSocketOutputStream extends OutputStream {

	private SSLSocketImpl socket;
	private SSLEngineImpl engine;
	OutputRecord buffer;

	HandshakeSocketOutputStream(ProtocolVersion fragmentVersion,
			ProtocolVersion helloVersion, HandshakeHash handshakeHash,
			SSLSocketImpl sock) {

		super();
		socket = sock;
		buffer = new OutputRecord((byte) 22);
		initialize(fragmentVersion, helloVersion, handshakeHash);
	}

	HandshakeSocketOutputStream(ProtocolVersion fragmentVersion,
			ProtocolVersion helloVersion, HandshakeHash handshakeHash,
			SSLEngineImpl se) {

		super();
		engine = se;
		// Only this constructor creates an EngineOutputRecord, and the casts in flush and
		// flushSecure depend on that.
		buffer = new EngineOutputRecord((byte) 22,
				engine);
		initialize(fragmentVersion, helloVersion, handshakeHash);
	}

	private void initialize(ProtocolVersion fragmentVersion,
			ProtocolVersion helloVersion, HandshakeHash handshakeHash) {

		buffer.setVersion(fragmentVersion);
		buffer.setHelloVersion(helloVersion);
		buffer.setHandshakeHash(handshakeHash);
	}

	void flushRecord() {
		buffer.reset();
	}

	void doHashes() {
		buffer.doHashes();
	}

	public void write(byte b[], int off, int len) throws IOException {
		while (len > 0) {
			// write as much as fits into the current record, flush when it is full.
			int crypTosend = Math.min(len, buffer.freeSpace());

			// When no space is left, the record is flushed and the same remaining bytes are
			// retried.
			if (crypTosend == 0) {
				flush();
			} else {
				buffer.write(b, off, crypTosend);
				off += crypTosend;
				len -= crypTosend;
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

		// A non-null socket means the socket constructor was used; otherwise engine is set.
		if (socket != null) {
			sendRecord(buffer);
		}
		else {
			engine.flushOutbound((EngineOutputRecord)buffer);
		}
	}

	// sends a record on the socket; when that fails, the peer's alert is read and thrown if it sent one.
	void sendRecord(OutputRecord record) throws IOException {
		try {			
			socket.writeRecord(record);
		} catch (IOException e) {
			// The write failure is reported to the socket before the original exception is
			// rethrown.
			socket.handleWriteFailure(true);
			throw e;
		}
	}

	void flushSecure() {
		// Valid only on an engine-built stream, whose buffer is an EngineOutputRecord.
		assert socket == null;
		((EngineOutputRecord) buffer).prepareFlush();
	}

	void writeUint8(int i) throws IOException {
		buffer.write(i);
	}

	void writeUint16(int i) throws IOException {
		if (buffer.freeSpace() < 2) {
			flush();
		}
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
