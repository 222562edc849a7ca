/*
 * Implements a non-blocking SSL/TLS engine. Callers feed network bytes into unwrap and application
 * bytes into wrap, and the engine drives a ClientHandshaker or ServerHandshaker, swaps record
 * ciphers, and turns alerts and failures into closure. An int handshake state (idle, started,
 * done, renegotiating, failed, closed) decides what each call may do: createHandshaker and
 * advanceHandshake move it forward, processInboundRecord completes or drops a handshake, and the
 * close and fatal-alert paths end it. resolveHandshakeStatus derives the status every result
 * reports from pending outbound data, the handshaker's tasks and the state. setUseClientMode must
 * be called before the first handshake step, or advanceHandshake throws.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

public final class SSLEngineImpl extends SSLEngine implements ConnectionContext {
    /**
     * Values below STATE_FAILED (IDLE through RENEGOTIATING) count as a live engine, which several
     * checks test as handshakeState < STATE_FAILED. sendAlert refuses to send once the state is
     * STATE_CLOSED or above.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_HANDSHAKE_START = 1;
    private static final int STATE_HANDSHAKE_DONE = 2;
    private static final int STATE_RENEGOTIATING = 3;
    private static final int STATE_FAILED = 4;
    private static final int STATE_CLOSED = 6;
    /**
     * Moves from IDLE to HANDSHAKE_START on the first handshake and from HANDSHAKE_DONE to
     * RENEGOTIATING on later ones. It returns to HANDSHAKE_DONE when a handshake completes, goes
     * through FAILED to CLOSED on fatal errors, and goes straight to CLOSED on close.
     */
    private int handshakeState;

    /**
     * Set by a fatal alert, by closing inbound, or by closing outbound before any handshake. Once
     * true, unwrap reports CLOSED and inbound application data is discarded.
     */
    private boolean inboundDone;
    /**
     * Its needsWrap drives the NEED_WRAP status, and its isClosed is what isOutboundDone reports.
     */
    EngineState outboundState;
    private ContextConfig engineContext;
    /**
     * Starts as NULL_SESSION and is replaced only when a handshaker reports done; it is
     * invalidated on a fatal alert.
     */
    private SSLSessionImpl session;
    HandshakeProtocol handshaker = null;
    /**
     * Set through setHandshakeSession, cleared to null when a handshake completes, and invalidated
     * together with the session on a fatal alert.
     */
    private volatile SSLSessionImpl handshakeSession;
    private SessionId sessionId;
    private boolean pendingOutput;
    /**
     * The verify data and certHash arrays hold copies made by the store methods, and all three are
     * reset to null on close and on fatal alerts.
     */
    private byte [] clientVerifyData;
    private byte [] serverVerifyData;
    private byte [] certHash;
    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANT = 1;
    static final byte CLIENT_AUTH_NEED = 2;
    /**
     * Set when a type-20 change-cipher record arrives mid-handshake and cleared when the
     * handshaker completes or is dropped. A second such record in the same handshake is a fatal
     * error.
     */
    private boolean ccsReceived;
    private boolean secureRenegotiation;
    /**
     * True from a change-cipher record until the next handshake record is processed. It is passed
     * to the handshaker, and application data arriving in between is a protocol error.
     */
    private boolean expectingFinished;
    private boolean closeNotifyReceived;
    /**
     * First fatal error recorded. Once it is set and the engine is closed, sendFatalAlert rethrows
     * the new cause without repeating the teardown.
     */
    private SSLException handshakeException;
    /**
     * Holds one of the CLIENT_AUTH constants. setNeedClientAuth and setWantClientAuth both
     * overwrite it.
     */
    private byte clientAuthMode;
    private boolean sessionCreationEnabled = true;
    RecordLayer recordLayer;
    EngineOutputRecord outputRecord;
    private AccessControlContext accessContext;
    private CipherSuiteList enabledCipherSuites;
    private String endpointAlgorithm = null;
    private AlgorithmConstraints algorithmConstraints = null;
    /**
     * Becomes true only through setUseClientMode in the idle state, and advanceHandshake refuses
     * to start from IDLE without it.
     */
    private boolean clientModeSet = false;
    // true while the engine acts as the server side
    private boolean serverMode;
    private ProtocolList enabledProtocols;
    /**
     * Starts at DEFAULT and is changed through setProtocolVersion. Renegotiations activate the
     * handshaker with it, and alert records copy it.
     */
    private ProtocolVersion protocolVersion;
    /**
     * Until a handshaker installs keys, the read and write sides use CipherState.NULL and
     * RecordCipher.INSTANCE. A NULL state makes checkHandshakeTrigger do nothing.
     */
    private CipherState readCipherState;
    private CipherState writeCipherState;
    private RecordCipher readCipher;
    private RecordCipher writeCipher;
    /**
     * True after each write-key change until application bytes are wrapped; while it is true,
     * shouldSplitRecord returns false.
     */
    private boolean firstWritePending;
    /**
     * Because wrap and unwrap hold separate locks, one wrap and one unwrap can run at the same
     * time while calls of the same kind queue. outputLock serializes processOutboundRecord on the
     * shared output record.
     */
    private Object wrapLock;
    private Object unwrapLock;
    Object outputLock;
    private static final Debug debug;
    /**
     * Set once in the static initializer from a system property. When true, a client's first
     * handshake offers the signaling suite.
     */
    static boolean allowLegacyRenegotiation;
    /**
     * Message and debug strings decoded once in the static initializer and picked by index
     * throughout the class.
     */
    private static final String[] decodedStrings;

    /**
     * Creates an engine without peer host or port. Both constructors set firstWritePending and the
     * DEFAULT version and then share initialize.
     */
    SSLEngineImpl(ContextConfig config) {
        firstWritePending = true;
        protocolVersion = ProtocolVersion.DEFAULT;
        initialize(config);
    }

    SSLEngineImpl(ContextConfig config, String peerHost, int peerPort) {
        // The host and port kept by SSLEngine come back through getPeerHost and getPeerPort, which
        // toString uses.
        super(peerHost, peerPort);
        firstWritePending = true;
        protocolVersion = ProtocolVersion.DEFAULT;
        initialize(config);
    }

    /**
     * Puts the engine in idle server mode with the null session, null ciphers, default cipher
     * suites and the context's default protocols. setUseClientMode can later switch the mode and
     * those defaults. It also builds the three locks, the output record and the record layer,
     * which take this engine as their context.
     */
    private void initialize(ContextConfig config) {
        if (debug != null && Debug.isOn(decodedStrings[0]))
            System.out.println(decodedStrings[1]);

        engineContext = config;
        session = SSLSessionImpl.NULL_SESSION;
        handshakeSession = null;
        serverMode = true;
        handshakeState = STATE_IDLE;
        ccsReceived = false;
        readCipher = RecordCipher.INSTANCE;
        readCipherState = CipherState.NULL;
        writeCipher = RecordCipher.INSTANCE;
        writeCipherState = CipherState.NULL;
        enabledCipherSuites = CipherSuiteList.getDefault();
        // serverMode was set to true just above, so the context is asked for its defaults with
        // false.
        enabledProtocols = new ProtocolList(engineContext.getDefaultProtocols(!serverMode));

        wrapLock = new Object();
        unwrapLock = new Object();
        outputLock = new Object();

        // Captured at creation; getAccessControlContext hands this creator's context out later.
        accessContext = AccessController.getContext();

        // The main output record is built with type 23, the type processInboundRecord treats as
        // application data. Alerts get their own type-21 record in sendAlert.
        outputRecord = new EngineOutputRecord((byte) 23, this);
        recordLayer = new RecordLayer(this);
        recordLayer.initialize();
        outboundState = new EngineState();
    }

    /**
     * Creates a handshaker only when none is running: from IDLE the state becomes HANDSHAKE_START,
     * and from HANDSHAKE_DONE it becomes RENEGOTIATING. In either running state the existing
     * handshaker is kept. FAILED and CLOSED throw IllegalStateException, so no handshake restarts
     * after a failure or close.
     */
    private void createHandshaker() {
        switch(handshakeState) {
        case STATE_IDLE:
        case STATE_HANDSHAKE_DONE:
            if(handshakeState == STATE_IDLE) {
                handshakeState = STATE_HANDSHAKE_START;
            } else {
                handshakeState = STATE_RENEGOTIATING;
            }
            boolean isRenegotiation = false;
            if(handshakeState == STATE_RENEGOTIATING) {
                isRenegotiation = true;
                if(debug != null && Debug.isOn(decodedStrings[0]))
                    System.out.println(getThreadName() + decodedStrings[50]);
            }
            // The mode chosen by setUseClientMode picks the handshaker class; only the client side
            // receives the protocol version and whether this is its first handshake.
            if(serverMode) {
                handshaker = new ServerHandshaker(this, engineContext, enabledProtocols, clientAuthMode, isRenegotiation);
            } else {
                handshaker = new ClientHandshaker(this, engineContext, enabledProtocols, protocolVersion, handshakeState == STATE_HANDSHAKE_START, isRenegotiation);
            }
            // An initial client handshake with legacy renegotiation allowed offers the signaling
            // suite. A renegotiation whose enabled list contains RENEGOTIATION_SCSV strips it, and
            // otherwise the enabled list is used unchanged.
            if(!serverMode && allowLegacyRenegotiation && !isRenegotiation) {
                handshaker.cipherSuites = enabledCipherSuites.withSignalingSuite();
            } else if (isRenegotiation && enabledCipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                handshaker.cipherSuites = enabledCipherSuites.withoutSignalingSuite();
            } else {
                handshaker.cipherSuites = enabledCipherSuites;
            }
            // Session creation and algorithm constraints are copied from the engine's current
            // settings, so later setter calls reach this handshaker only until it is activated or
            // started.
            handshaker.setEnableSessionCreation(sessionCreationEnabled);
            handshaker.setAlgorithmConstraints(algorithmConstraints);
            return;
        case STATE_HANDSHAKE_START:
        case STATE_RENEGOTIATING:
            return;
        default:
            throw new IllegalStateException(decodedStrings[51]);
        }
    }

    /**
     * Returns a non-null argument unchanged. Otherwise it checks in order: NEED_WRAP when outbound
     * data waits; NEED_TASK or else NEED_UNWRAP while a handshaker exists; NEED_UNWRAP when closed
     * but inbound is still open; otherwise NOT_HANDSHAKING. For example, after doCloseOutbound
     * with inbound open and the close alert already wrapped, the result is NEED_UNWRAP so the
     * caller reads the peer's reply.
     */
    private SSLEngineResult.HandshakeStatus resolveHandshakeStatus(SSLEngineResult.HandshakeStatus rawstatus) {
        if(rawstatus != null) {
            return rawstatus;
        }

        synchronized(this) {
            if(outboundState.needsWrap()) {
                return SSLEngineResult.HandshakeStatus.NEED_WRAP;
            }
            if(handshaker != null) {
                if(handshaker.hasTask()) {
                    return SSLEngineResult.HandshakeStatus.NEED_TASK;
                }
                return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
            }
            if(handshakeState == STATE_CLOSED && !isInboundDone()) {
                return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
            } else {
                return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            }
        }
    }

    /**
     * Surfaces an exception thrown by a delegated task of the current handshaker. wrap and unwrap
     * call this first, so a failed task stops the next call.
     */
    private synchronized void checkTaskThrown() throws SSLException {
        if(handshaker != null) {
            handshaker.checkTaskThrown();
        }
    }

    /**
     * Synchronized read, used by processInboundRecord before it enters the engine monitor.
     */
    private synchronized int getHandshakeState() {
        return handshakeState;
    }

    private synchronized void setHandshakeState(int newState) {
        handshakeState = newState;
    }

    AccessControlContext getAccessControlContext() {
        return accessContext;
    }

    @Override
    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        return resolveHandshakeStatus(null);
    }

    /**
     * Installs the read cipher and MAC built by the handshaker, and is only legal while a
     * handshake is running. The old pair is disposed only after both new ones are built. A
     * GeneralSecurityException leaves the old pair undisposed and is wrapped in an SSLException.
     */
    private void updateReadState() throws SSLException {
        if(handshakeState != STATE_HANDSHAKE_START && handshakeState != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(decodedStrings[15]);
        }

        RecordCipher tmpCipher = readCipher;
        CipherState tmpState = readCipherState;
        try {
            readCipher = handshaker.newReadCipher();
            readCipherState = handshaker.newReadMac();
        } catch(GeneralSecurityException gse) {
            throw (SSLException)new SSLException(decodedStrings[14]).initCause(gse);
        }
        tmpCipher.dispose();
        tmpState.dispose();
    }

    /**
     * Same swap for the write side. It also sets firstWritePending, so the first record under the
     * new keys is never split.
     */
    void updateWriteState() throws SSLException {
        if(handshakeState != STATE_HANDSHAKE_START && handshakeState != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(decodedStrings[15]);
        }

        RecordCipher tmpCipher = writeCipher;
        CipherState tmpState = writeCipherState;
        try {
            writeCipher = handshaker.newWriteCipher();
            writeCipherState = handshaker.newWriteMac();
        } catch(GeneralSecurityException gse) {
            throw (SSLException)new SSLException(decodedStrings[14]).initCause(gse);
        }
        tmpCipher.dispose();
        tmpState.dispose();
        firstWritePending = true;
    }

    /**
     * Keeps the negotiated version and the main output record's version in step.
     */
    synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        outputRecord.setVersion(version);
    }

    /**
     * Starts or continues a handshake for wrap, unwrap and beginHandshake. IDLE needs the mode set
     * and then creates a handshaker, HANDSHAKE_DONE creates one for renegotiation, RENEGOTIATING
     * returns at once, and FAILED or CLOSED throw SSLException.
     */
    private synchronized void advanceHandshake() throws IOException {
        switch(handshakeState) {
        case STATE_IDLE:
            if(!clientModeSet) {
                throw new IllegalStateException(decodedStrings[16]);
            }

            createHandshaker();
            break;

        case STATE_HANDSHAKE_START:
            break;

        case STATE_HANDSHAKE_DONE:
            createHandshaker();
            break;

        case STATE_RENEGOTIATING:
            return;

        default:
            throw new SSLException(decodedStrings[17]);
        }

        // A renegotiation activates with the current protocol version and a first handshake with
        // null. A client always kickstarts; a server kickstarts and flushes only when
        // renegotiating, and in its first handshake it waits for the peer's record.
        if(!handshaker.activated()) {
            if(handshakeState == STATE_RENEGOTIATING) {
                handshaker.activate(protocolVersion);
            } else {
                handshaker.activate(null);
            }

            if(handshaker instanceof ClientHandshaker) {
                handshaker.kickstart();
            } else {
                if(handshakeState != STATE_HANDSHAKE_START) {
                    handshaker.kickstart();
                    handshaker.output.flush();
                }
            }
        }
    }

    /**
     * Any failure goes through sendFatalAlert, which closes the engine and rethrows: runtime
     * exceptions (such as the IllegalStateException for an unset mode) as they are, others as
     * SSLException. If the engine was still idle, no alert is sent.
     */
    @Override
    public void beginHandshake() throws SSLException {
        try {
            advanceHandshake();
        } catch(Exception e) {
            sendFatalAlert((byte) 40, decodedStrings[53], e);
        }
    }

    /**
     * Handles at most one inbound record per call under unwrapLock. sendFatalAlert always throws,
     * so a null result is never returned, and the buffers are released in every case.
     */
    @Override
    public SSLEngineResult unwrap(ByteBuffer srcs, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        IoBuffers bufs = new IoBuffers(srcs, dsts, offset, length);

        SSLEngineResult result = null;

        try {
            synchronized(unwrapLock) {
                result = unwrapInternal(bufs);
            }
        } catch(Exception e) {
            sendFatalAlert((byte) 80, decodedStrings[2], e);
        } finally {
            bufs.release();
        }
        return result;
    }

    /**
     * Checks run in a fixed order: task failure, inbound closed, handshake start, pending task,
     * record size, destination space, and only then the record itself.
     */
    private SSLEngineResult unwrapInternal(IoBuffers bufs) throws IOException {
        SSLEngineResult.HandshakeStatus status = null;

        checkTaskThrown();

        if(isInboundDone()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, resolveHandshakeStatus(status), 0, 0);
        }
        synchronized(this) {
            // Starting or continuing the first handshake here lets a plain unwrap begin it. A side
            // that must send first gets OK with NEED_WRAP, and nothing is consumed.
            if(this.handshakeState == STATE_HANDSHAKE_START
               || this.handshakeState == STATE_IDLE) {
                advanceHandshake();
                status = resolveHandshakeStatus(status);
                if(status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
                }
            }
        }
        if(status == null) {
            status = resolveHandshakeStatus(status);
        }
        if(status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
        }

        // getPacketSize reads the size from the record header in the source. A packet larger than
        // the session's buffer size grows the session buffers, but only up to 33305 bytes; beyond
        // that the record is rejected.
        int count = recordLayer.getPacketSize(bufs.source);
        if(count > session.getPacketBufferSize()) {
            if(count > 33305) {
                throw new SSLProtocolException(decodedStrings[48] + count);
            } else {
                session.expandBufferSizes();
            }
        }

        // the record minus its 5-byte header must fit into the destination buffers
        if(count - InputRecord.HEADER > bufs.appRemaining()) {
            // For example, a 1029-byte record needs 1024 bytes free across the destinations. With
            // 1000 free, the call returns BUFFER_OVERFLOW, consuming nothing, and the caller must
            // make more room.
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, status, 0, 0);
        }

        // A count of -1, or a source holding fewer than count bytes, ends in BUFFER_UNDERFLOW with
        // nothing consumed.
        if(count != -1 && bufs.source.remaining() >= count) {
            try {
                status = processInboundRecord(bufs);
            } catch(SSLException e) {
                throw e;
            } catch(IOException e) {
                SSLException e2 = new SSLException(decodedStrings[47]);
                e2.initCause(e);
                throw e2;
            }
            // The status is resolved after processing, so a record that finished a handshake or
            // queued output is reflected. CLOSED is reported when this record closed the inbound
            // side.
            SSLEngineResult.Status code = isInboundDone() ? SSLEngineResult.Status.CLOSED : SSLEngineResult.Status.OK;
            return new SSLEngineResult(code, resolveHandshakeStatus(status), bufs.netBytes(), bufs.appBytes());
        } else {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, status, 0, 0);
        }
    }

    /**
     * Reads, decrypts and dispatches one record by content type, and returns the handshake status
     * it produced, or null. Each sendFatalAlert call here throws, so execution never continues
     * past a failed read, decrypt or check.
     */
    private SSLEngineResult.HandshakeStatus processInboundRecord(IoBuffers bufs) throws IOException {
        SSLEngineResult.HandshakeStatus status = null;
        ByteBuffer record = null;
        ByteBuffer fragment = null;

        // After a failure no further record is read, and the caller resolves the status itself.
        if(getHandshakeState() == STATE_FAILED) {
            return status;
        }

        try {
            record = recordLayer.readRecord(bufs.source);
        } catch(IOException e) {
            sendFatalAlertWithCause((byte) 10, e);
        }

        try {
            fragment = recordLayer.decrypt(readCipherState, readCipher, record);
        } catch(BadPaddingException e) {
            // A decrypt failure on a handshake record (type 22) sends description 40; on any other
            // record it sends 20.
            sendFatalAlert(recordLayer.contentType() == 22 ? (byte) 40 : (byte) 20, e.getMessage(), e);
        }

        synchronized(this) {
            switch(recordLayer.contentType()) {
            case 20:
                // A change-cipher record is valid only mid-handshake, when the handshaker can take
                // one, and only once per handshake. Its body must be exactly one byte equal to 1,
                // and read() is called only when exactly one byte is available.
                if((handshakeState != STATE_HANDSHAKE_START && handshakeState != STATE_RENEGOTIATING)
                   || !handshaker.canAcceptChangeCipherSpec() || ccsReceived) {
                    sendFatalAlertWithMessage((byte) 10,
                                              decodedStrings[33] + handshakeState
                                              + decodedStrings[36]
                                              + handshaker.state);
                } else if(recordLayer.available() != 1
                          || recordLayer.read() != 1) {
                    sendFatalAlertWithMessage((byte) 10, decodedStrings[32]);
                }
                // Switching the read keys here makes the following record decrypt under the new
                // cipher, and expectingFinished marks that record for the handshaker.
                ccsReceived = true;
                updateReadState();
                expectingFinished = true;
                break;

            case 21:
                processAlert();
                break;

            case 22:
                // A handshake record arriving in IDLE or HANDSHAKE_DONE creates a handshaker, so
                // the peer can start a renegotiation. Activation follows the same rule as
                // advanceHandshake.
                createHandshaker();
                if(!handshaker.activated()) {
                    if(handshakeState == STATE_RENEGOTIATING) {
                        handshaker.activate(protocolVersion);
                    } else {
                        handshaker.activate(null);
                    }
                }


                handshaker.processRecord(recordLayer, expectingFinished);
                expectingFinished = false;

                // An invalidated handshaker is discarded, and a renegotiation falls back to
                // HANDSHAKE_DONE with the old session kept. A completed one commits its session
                // and session id.
                if(handshaker.invalidated) {
                    handshaker = null;
                    ccsReceived = false;
                    if(handshakeState == STATE_RENEGOTIATING) {
                        handshakeState = STATE_HANDSHAKE_DONE;
                    }
                } else if(handshaker.isDone()) {
                    session = handshaker.getSession();
                    handshakeSession = null;
                    // FINISHED is reported here only when nothing is left to wrap; otherwise
                    // status stays null and the later resolve gives NEED_WRAP.
                    if(!outboundState.needsWrap()) {
                        status = SSLEngineResult.HandshakeStatus.FINISHED;
                    }
                    sessionId = session.getSessionId();
                    handshaker = null;
                    handshakeState = STATE_HANDSHAKE_DONE;
                    ccsReceived = false;
                } else if(handshaker.hasTask()) {
                    status = SSLEngineResult.HandshakeStatus.NEED_TASK;
                }
                break;
            case 23:
                // Application data is accepted only after a first handshake has completed,
                // including during renegotiation and after close. It is refused between a
                // change-cipher record and the next handshake record, and once inbound is done it
                // is read but discarded.
                if(handshakeState == STATE_HANDSHAKE_DONE
                   || handshakeState == STATE_RENEGOTIATING
                   || handshakeState == STATE_CLOSED) {
                    if(expectingFinished) {
                        throw new SSLProtocolException(decodedStrings[31]);
                    }
                    if(!inboundDone) {
                        bufs.putAppData(fragment.slice());
                    }
                    break;
                }
                throw new SSLProtocolException(decodedStrings[35] + handshakeState);

            // Records of any other type are ignored and only logged when debugging is on.
            default:
                if(debug != null && Debug.isOn(decodedStrings[0]))
                    System.out.println(getThreadName() + decodedStrings[34] + recordLayer.contentType());
            }

            status = resolveHandshakeStatus(status);
            // On a live engine that is not handshaking, the read keys' counters can force a fatal
            // alert or start a renegotiation; the status is then recomputed to show the new
            // handshake.
            if(handshakeState < STATE_FAILED && !isInboundDone() && status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                if(checkHandshakeTrigger(readCipherState, recordLayer.contentType())) {
                    status = resolveHandshakeStatus(null);
                }
            }
        }
        return status;
    }

    /**
     * Produces at most one outbound record under wrapLock. A destination with too little room
     * returns BUFFER_OVERFLOW before any state changes.
     */
    @Override
    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dest) throws SSLException {
        IoBuffers bufs = new IoBuffers(srcs, offset, length, dest);

        // the destination must be able to take one complete record
        if(dest.remaining() < 16921) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, resolveHandshakeStatus(null), 0, 0);
        }

        SSLEngineResult result = null;

        try {
            synchronized(wrapLock) {
                result = wrapInternal(bufs);
            }
        } catch(Exception e) {
            // The buffers are reset before sendFatalAlert, which always throws, so the return
            // below is reached only on success.
            bufs.reset();
            sendFatalAlert((byte) 80, decodedStrings[2], e);
        } finally {
            bufs.release();
        }
        return result;
    }

    /**
     * Mirrors unwrapInternal for output: task failure, closed outbound, handshake start and
     * pending task are checked first, then one record is produced under outputLock. A side that
     * must read first gets OK with NEED_UNWRAP, and nothing is consumed or produced.
     */
    private SSLEngineResult wrapInternal(IoBuffers bufs) throws IOException {
        SSLEngineResult.HandshakeStatus status = null;

        checkTaskThrown();

        if(outboundState.isClosed()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, resolveHandshakeStatus(null), 0, 0);
        }

        synchronized(this) {
            if(handshakeState == STATE_HANDSHAKE_START || handshakeState == STATE_IDLE) {
                advanceHandshake();
                status = resolveHandshakeStatus(null);
                if(status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
                }
            }
        }

        if(status == null) {
            status = resolveHandshakeStatus(null);
        }
        if(status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
        }

        try {
            synchronized(outputLock) {
                status = processOutboundRecord(outputRecord, bufs);
            }
        } catch(SSLException e) {
            throw e;
        } catch(IOException e) {
            SSLException e2 = new SSLException(decodedStrings[52]);
            e2.initCause(e);
            throw e2;
        }
        SSLEngineResult.Status code = isOutboundDone() ? SSLEngineResult.Status.CLOSED : SSLEngineResult.Status.OK;
        // Counts are application bytes consumed, then network bytes produced, the reverse of
        // unwrap's order, matching SSLEngineResult's consumed-then-produced arguments.
        return new SSLEngineResult(code, resolveHandshakeStatus(status), bufs.appBytes(), bufs.netBytes());
    }

    private SSLEngineResult.HandshakeStatus processOutboundRecord(EngineOutputRecord record, IoBuffers bufs) throws IOException {
        // The write keys are passed in so the record is protected under the current cipher.
        // Afterwards their counters can trigger renegotiation or failure, as on the read side.
        SSLEngineResult.HandshakeStatus status = outboundState.wrap(record, bufs, writeCipherState, writeCipher);

        status = resolveHandshakeStatus(status);
        if(handshakeState < STATE_FAILED && !isOutboundDone() && status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            if(checkHandshakeTrigger(writeCipherState, record.recordType())) {
                status = resolveHandshakeStatus(null);
            }
        }

        // The first application bytes wrapped under the current write keys clear
        // firstWritePending, which lets later records be split.
        if(firstWritePending && bufs.appBytes() > 0) {
            firstWritePending = false;
        }
        return status;
    }

    /**
     * True only when all four hold: the version is at or below LEGACY, the cipher is CBC, the
     * first application write under the current keys is done, and splitting is enabled in
     * SSLConfig.
     */
    boolean shouldSplitRecord(RecordCipher cipher, ProtocolVersion version) {
        return (version.value <= ProtocolVersion.LEGACY.value)
            && cipher.isCbcMode()
            && !firstWritePending
            && SSLConfig.splitEnabled;
    }

    /**
     * Writes a record such as a sendAlert alert into outboundState with the current write keys.
     * The trigger check runs only while the engine is live, so an alert sent during a fatal
     * failure (state FAILED) never starts a handshake.
     */
    void flushOutbound(EngineOutputRecord record) throws IOException {
        outboundState.writeRecord(record, writeCipherState, writeCipher);
        if(this.handshakeState < STATE_FAILED && !isOutboundDone()) {
            checkHandshakeTrigger(writeCipherState, record.recordType());
        }
    }

    /**
     * Returns false when the engine is not live or no keys are in place yet. Exhausted keys end
     * the connection through a fatal alert that throws, so its return is never reached. Keys that
     * ask for renegotiation start one through beginHandshake and return true, except on handshake
     * records (type 22).
     */
    private boolean checkHandshakeTrigger(CipherState mac, byte contentType) throws IOException {
        if(handshakeState < STATE_FAILED) {
            if(mac == CipherState.NULL) {
                return false;
            }

            if(mac.isExhausted()) {
                if(debug != null && Debug.isOn(decodedStrings[0])) {
                    System.out.println(getThreadName() + decodedStrings[26] + decodedStrings[28]);
                }
                sendFatalAlertWithMessage((byte) 40, decodedStrings[25]);
                return true;
            }

            if(contentType != 22 && mac.needsRenegotiation()) {
                if(debug != null && Debug.isOn(decodedStrings[0])) {
                    System.out.println(getThreadName() + decodedStrings[27] + decodedStrings[29]);
                }
                beginHandshake();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if outbound is already closed. Before any handshake, nothing is sent and
     * inbound closes too. After a failure or close, nothing more is sent. Otherwise a warning with
     * description 0 goes out first, which must happen before handshakeState becomes CLOSED, since
     * sendAlert refuses at CLOSED. In all three cases the write keys and stored handshake data are
     * discarded.
     */
    private void doCloseOutbound() {
        if(debug != null && Debug.isOn(decodedStrings[0])) {
            System.out.println(getThreadName() + decodedStrings[24]);
        }

        if(outboundState.isClosed()) {
            return;
        }
        switch(handshakeState) {
        case STATE_IDLE:
            outboundState.close();
            inboundDone = true;
            break;
        case STATE_FAILED:
        case STATE_CLOSED:
            break;
        default:
            sendWarningAlert((byte) 0);
            outboundState.close();
            break;
        }

        writeCipher.dispose();
        writeCipherState.dispose();

        sessionId = null;
        pendingOutput = false;

        clientVerifyData = null;
        serverVerifyData = null;
        certHash = null;

        handshakeState = STATE_CLOSED;
    }

    @Override
    public synchronized void closeOutbound() {
        if(debug != null && Debug.isOn(decodedStrings[0]))
            System.out.println(getThreadName() + decodedStrings[18]);
        doCloseOutbound();
    }

    @Override
    public boolean isOutboundDone() {
        return outboundState.isClosed();
    }

    /**
     * Closing inbound closes outbound first, sending the close alert if one is due, then disposes
     * the read keys and moves to CLOSED. A second call returns at once.
     */
    private void doCloseInbound() {
        if(debug != null && Debug.isOn(decodedStrings[0])) {
            System.out.println(getThreadName() + decodedStrings[30]);
        }
        if(inboundDone) {
            return;
        }
        doCloseOutbound();
        inboundDone = true;
        readCipher.dispose();
        readCipherState.dispose();
        sessionId = null;
        pendingOutput = false;
        clientVerifyData = null;
        serverVerifyData = null;
        certHash = null;
        handshakeState = STATE_CLOSED;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if(debug != null && Debug.isOn(decodedStrings[0])) {
            System.out.println(getThreadName() + decodedStrings[49]);
        }
        // Closing inbound after a handshake began, without the peer's close alert, is fatal:
        // sendFatalAlert tears the engine down and throws, so doCloseInbound is then skipped.
        if(!inboundDone && handshakeState != STATE_IDLE && !closeNotifyReceived) {
            sendFatalAlertWithMessage((byte) 80, "inbound closed before the peer's close_notify");
        }
        doCloseInbound();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        return handshakeSession;
    }

    /**
     * A session set here is cleared when the handshake completes and invalidated if a fatal alert
     * follows.
     */
    public synchronized void setHandshakeSession(SSLSessionImpl session) {
        handshakeSession = session;
    }

    /**
     * Returns null when no handshake is running; otherwise it returns whatever the handshaker's
     * getTask gives.
     */
    @Override
    public synchronized Runnable getDelegatedTask() {
        Runnable r = null;
        if(handshaker != null) {
            r = handshaker.getTask();
        }
        return r;
    }

    /**
     * Level 1 is the warning level; processAlert treats an incoming level 1 the same way.
     */
    void sendWarningAlert(byte description) {
        sendAlert((byte) 1, description);
    }

    synchronized void sendFatalAlertWithMessage(byte description, String message) throws SSLException {
        sendFatalAlert(description, message, null);
    }

    synchronized void sendFatalAlertWithCause(byte description, Throwable cause) throws SSLException {
        sendFatalAlert(description, null, cause);
    }

    /**
     * Central failure path, which never returns normally. A missing message gets a default, and a
     * missing cause becomes an SSLException built from the description. If the engine already
     * failed and closed, the cause is rethrown without a new alert. Otherwise the state is set to
     * FAILED before the level-2 alert, because sendAlert refuses at CLOSED. Then both sessions are
     * invalidated, all keys disposed and the state set to CLOSED.
     */
    synchronized void sendFatalAlert(byte description, String message, Throwable cause) throws SSLException {
        if(message == null) {
            message = decodedStrings[23];
        }
        if(cause == null) {
            cause = AlertDescription.createSSLException(description, cause, message);
        }
        if(handshakeException != null && handshakeState == STATE_CLOSED) {
            if(debug != null && Debug.isOn(decodedStrings[0])) {
                System.out.println(getThreadName() + decodedStrings[20] + cause.toString());
            }
            if(cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if(cause instanceof SSLException) {
                throw (SSLException)cause;
            } else if(cause instanceof Exception) {
                SSLException e = new SSLException(decodedStrings[22]);
                e.initCause(cause);
                throw e;
            }
        }

        if(debug != null && Debug.isOn(decodedStrings[0])) {
            System.out.println(getThreadName() + decodedStrings[19] + description + decodedStrings[21] + message + "\n" + cause.toString());
        }

        int oldState = handshakeState;
        handshakeState = STATE_FAILED;

        inboundDone = true;
        session.invalidate();
        if(handshakeSession != null) {
            handshakeSession.invalidate();
        }
        // No alert is sent if no handshake had started.
        if(oldState != STATE_IDLE) {
            sendAlert((byte) 2, description);
        }

        // The recorded exception is the cause itself when it is an SSLException. A runtime cause
        // is rethrown as is, and any other cause is thrown as the recorded exception.
        if(cause instanceof SSLException) {
            handshakeException = (SSLException)cause;
        } else {
            handshakeException = AlertDescription.createSSLException(description, cause, message);
        }
        outboundState.close();
        handshakeState = STATE_CLOSED;

        readCipher.dispose();
        readCipherState.dispose();
        writeCipher.dispose();
        writeCipherState.dispose();

        sessionId = null;
        pendingOutput = false;

        clientVerifyData = null;
        serverVerifyData = null;
        certHash = null;
        if(cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
        } else {
            throw handshakeException;
        }
    }

    /**
     * Reads the level and description bytes of an alert record. A warning with description 0
     * closes inbound, unless the first handshake is still running, where it is fatal. Other
     * warnings go to the handshaker, if there is one. Any other level ends the engine with a fatal
     * alert of its own.
     */
    private void processAlert() throws IOException {
        byte level = (byte)recordLayer.read();
        byte description = (byte)recordLayer.read();

        // A description byte of -1 is rejected with a fatal alert before anything is logged.
        if(description == -1) {
            sendFatalAlertWithMessage((byte) 47, decodedStrings[7]);
        }

        if(debug != null && (Debug.isOn(decodedStrings[4]) || Debug.isOn(decodedStrings[12]) )) {
            synchronized(System.out) {
                System.out.print(getThreadName());
                System.out.print(decodedStrings[9] + protocolVersion + decodedStrings[5]);
                if(level == 2) {
                    System.out.print(decodedStrings[13]);
                } else if(level == 1) {
                    System.out.print(decodedStrings[10]);
                } else {
                    System.out.print(decodedStrings[6] + (0xff & level) + decodedStrings[3]);
                }
                System.out.println(AlertDescription.getDescription(description));
            }
        }
        if(level == 1) {
            if(description == 0) {
                if(handshakeState == STATE_HANDSHAKE_START) {
                    sendFatalAlertWithMessage((byte) 10, decodedStrings[11]);
                } else {
                    closeNotifyReceived = true;
                    doCloseInbound();
                }
            } else {
                if(handshaker != null) {
                    handshaker.handshakeAlert(description);
                }
            }
        } else {
            String alertMsg = decodedStrings[8] + AlertDescription.getDescription(description);
            if(handshakeException == null) {
                handshakeException = AlertDescription.createSSLException(description, alertMsg);
            }
            sendFatalAlertWithMessage((byte) 10, alertMsg);
        }
    }

    /**
     * Sends nothing once the engine is closed, nor during a first handshake whose handshaker has
     * not started. Otherwise it builds a separate type-21 record at the current version and
     * flushes it. IO errors are swallowed and only logged.
     */
    private void sendAlert(byte level, byte description) {
        if(handshakeState >= STATE_CLOSED)
            return;

        if(handshakeState == STATE_HANDSHAKE_START && (handshaker == null || !handshaker.started())) {
            return;
        }

        EngineOutputRecord alertRecord = new EngineOutputRecord((byte) 21, this);
        alertRecord.setVersion(protocolVersion);

        boolean useDebug = debug != null && Debug.isOn(decodedStrings[0]);
        if(useDebug) {
            synchronized(System.out) {
                System.out.print(getThreadName());
                System.out.print(decodedStrings[44] + protocolVersion + decodedStrings[5]);
                if(level == 2) {
                    System.out.print(decodedStrings[13]);
                } else {
                    if(level == 1) {
                        System.out.print(decodedStrings[10]);
                    } else {
                        System.out.print(decodedStrings[46] + (0xff & level) + decodedStrings[3]);
                    }
                }
                System.out.println(decodedStrings[43] + AlertDescription.getDescription(description));
            }
        }
        alertRecord.write(level);
        alertRecord.write(description);
        try {
            flushOutbound(alertRecord);
        } catch(IOException e) {
            if(useDebug) {
                System.out.println(getThreadName() + decodedStrings[45] + e);
            }
        }
    }

    /**
     * Settings reach a handshaker only before it is activated; later changes apply to the next
     * handshake.
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean sessionCreationEnabled) {
        this.sessionCreationEnabled = sessionCreationEnabled;
        if(handshaker != null && !handshaker.activated()) {
            handshaker.setEnableSessionCreation(this.sessionCreationEnabled);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }

    /**
     * setNeedClientAuth and setWantClientAuth share clientAuthMode, so the last call wins. For
     * example, setNeedClientAuth(true) followed by setWantClientAuth(false) leaves NONE, and
     * getNeedClientAuth then returns false.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean needAuth) {
        clientAuthMode = needAuth ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
        if(handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.activated()) {
            ((ServerHandshaker)handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == CLIENT_AUTH_NEED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean wantAuth) {
        clientAuthMode = wantAuth ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
        if(handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.activated()) {
            ((ServerHandshaker)handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == CLIENT_AUTH_WANT;
    }

    @Override
    public synchronized void setUseClientMode(boolean useClientMode) {
        switch(handshakeState) {
        case STATE_IDLE:
            // When the mode changes and the enabled protocols are still the old mode's defaults,
            // they become the new mode's defaults; a custom list is kept.
            if(serverMode != !useClientMode) {
                if(ProtocolList.isDefault(enabledProtocols, serverMode)) {
                    enabledProtocols = ProtocolList.getDefault(!useClientMode);
                }
            }
            serverMode = !useClientMode;
            clientModeSet = true;
            break;

        // A started but not yet activated handshaker is rebuilt for the new mode by returning to
        // IDLE and calling createHandshaker. An activated one falls through to the error below.
        case STATE_HANDSHAKE_START:
            assert handshaker != null;
            if(!handshaker.activated()) {
                if(serverMode != !useClientMode) {
                    if(ProtocolList.isDefault(enabledProtocols, !useClientMode)) {
                        enabledProtocols = ProtocolList.getDefault(!useClientMode);
                    }
                }
                serverMode = !useClientMode;
                handshakeState = STATE_IDLE;
                createHandshaker();
                break;
            }

        default:
            if(debug != null && Debug.isOn(decodedStrings[0])) {
                System.out.println(getThreadName() + decodedStrings[42] + handshakeState);
            }
            throw new IllegalArgumentException(decodedStrings[41]);
        }
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.ensureLoaded();
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // The new list replaces the old. A handshaker not yet activated gets it too, with the
        // signaling suite added under the condition createHandshaker uses for a first handshake.
        enabledCipherSuites = new CipherSuiteList(suites);
        if(handshaker != null && !handshaker.activated()) {
            if(!serverMode && allowLegacyRenegotiation && handshakeState != STATE_RENEGOTIATING) {
                handshaker.cipherSuites = enabledCipherSuites.withSignalingSuite();
            } else {
                handshaker.cipherSuites = enabledCipherSuites;
            }
        }
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        // The signaling suite is internal and is never listed to callers.
        return enabledCipherSuites.withoutSignalingSuite().toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
        if(handshaker != null && !handshaker.activated()) {
            handshaker.setEnabledProtocols(enabledProtocols);
        }
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    /**
     * Returns an ExtendedSSLParameters built from the base parameters plus this engine's endpoint
     * algorithm and constraints, so passing it back to setSSLParameters keeps both.
     */
    @Override
    public synchronized SSLParameters getSSLParameters() {
        ExtendedSSLParameters newParams = new ExtendedSSLParameters(super.getSSLParameters());
        newParams.setEndpointIdentificationAlgorithm(endpointAlgorithm);
        newParams.setConstraints(algorithmConstraints);
        return newParams;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        // Only ExtendedSSLParameters change the endpoint algorithm and constraints; a plain
        // SSLParameters leaves them as they were. A handshaker that has not started yet receives
        // the new values.
        if(params instanceof ExtendedSSLParameters) {
            ExtendedSSLParameters keepParams = (ExtendedSSLParameters)params;
            endpointAlgorithm = keepParams.getEndpointIdentificationAlgorithm();
            algorithmConstraints = keepParams.getConstraints();
            if(handshaker != null && !handshaker.started()) {
                handshaker.setIdentificationAlgorithm(endpointAlgorithm);
                handshaker.setAlgorithmConstraints(algorithmConstraints);
            }
        }
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    public boolean isRenegotiating() {
        return handshakeState == STATE_RENEGOTIATING;
    }

    @Override
    public String toString() {
        // Combines the hash code in hex, the peer host (or fixed text when unknown), the port and
        // the current session's cipher suite.
        StringBuilder builder = new StringBuilder(80);
        builder.append(Integer.toHexString(hashCode()));
        builder.append("");
        builder.append(decodedStrings[37]);
        String host = getPeerHost();
        builder.append((host == null) ? decodedStrings[39] : host);
        builder.append(decodedStrings[40]);
        builder.append(Integer.toString(getPeerPort()));
        builder.append(decodedStrings[38]);
        builder.append(getSession().getCipherSuite());
        builder.append("");
        return builder.toString();
    }

    boolean isPendingOutput() {
        return pendingOutput;
    }

    void setPendingOutput(boolean value) {
        pendingOutput = value;
    }

    byte[] storedClientVerifyData() {
        return clientVerifyData;
    }

    byte[] storedServerVerifyData() {
        return serverVerifyData;
    }

    /**
     * Each store method copies its argument, so later changes to the caller's array do not reach
     * the engine. The stored getters return the engine's arrays themselves.
     */
    void storeClientVerifyData(byte[] data) {
        clientVerifyData = new byte[data.length];
        System.arraycopy(data, 0, clientVerifyData, 0, data.length);
    }

    void storeServerVerifyData(byte[] data) {
        serverVerifyData = new byte[data.length];
        System.arraycopy(data, 0, serverVerifyData, 0, data.length);
    }

    byte [] storedCertHash() {
        return certHash;
    }

    void storeCertHash(byte[] data) {
        certHash = new byte[data.length];
        System.arraycopy(data, 0, certHash, 0, data.length);
    }

    /**
     * ConnectionContext entry points: each forwards to the alert or stored-data method of this
     * class with the same meaning.
     */
    public void fatal(byte description, String message) throws IOException {
        sendFatalAlertWithMessage(description, message);
    }

    public void fatal(byte description, Throwable cause) throws IOException {
        sendFatalAlertWithCause(description, cause);
    }

    public void fatal(byte description, String message, Throwable cause) throws IOException {
        sendFatalAlert(description, message, cause);
    }

    public void warning(byte description) {
        sendWarningAlert(description);
    }

    public byte[] getClientVerifyData() {
        return storedClientVerifyData();
    }

    public byte[] getServerVerifyData() {
        return storedServerVerifyData();
    }

    public void setClientVerifyData(byte[] data) {
        storeClientVerifyData(data);
    }

    public void setServerVerifyData(byte[] data) {
        storeServerVerifyData(data);
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    public byte[] getCertHash() {
        return storedCertHash();
    }

    public void setCertHash(byte[] hash) {
        storeCertHash(hash);
    }

    public String getEndpointIdentificationAlgorithm() {
        return endpointAlgorithm;
    }

    /**
     * Null before the first handshake completes and again after close or a fatal failure.
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    // first stage of the string decoding: single characters get an extra mask
    private static char [] toXorChars(String s) {
        // Returns the characters unchanged unless there is exactly one. The loop body runs once,
        // since it either returns or exits with end equal to 1, and a lone character is then XORed
        // with 36.
        char [] arr = s.toCharArray();
        int end;
        do {
            end = arr.length;
            if(end != 1) {
                return arr;
            }
        } while(end == 0);
        arr[0] ^= 36;
        return arr;
    }

    // second stage of the string decoding: repeating five-value XOR key
    private static String fromXorChars(char [] data) {
        // XORs each character in place with a key picked by its index mod 5, so the input array is
        // overwritten. The result is interned.
        int i = 0;
        while (i < data.length) {
            switch(i % 5) {
            case 0:
                data[i] ^= 71;
                break;
            case 1:
                data[i] ^= 41;
                break;
            case 2:
                data[i] ^= 56;
                break;
            case 3:
                data[i] ^= 93;
                break;
            default:
                data[i] ^= 36;
                break;
            }
            i++;
        }
        return new String(data).intern();
    }

    // decodes the name of the system property read during class initialization
    private static String decodePropertyName(char [] data) {
        // Same in-place scheme with a different five-entry key, used only for the property name.
        int i = 0;
        while (i < data.length) {
            switch(i % 5) {
            case 0:
                data[i] ^= 52;
                break;
            case 1:
                data[i] ^= 21;
                break;
            case 2:
                data[i] ^= 82;
                break;
            case 3:
                data[i] ^= 45;
                break;
            default:
                data[i] ^= 124;
                break;
            }
            i++;
        }
        return new String(data).intern();
    }

    static {
        // Each entry passes through both decoding stages in order. This block fills decodedStrings
        // and debug before any engine can exist. Index 0 is what Debug.getInstance and Debug.isOn
        // receive throughout the class.
        String [] encoded = new String [] {
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", ""
        };
        String [] tmp = new String [encoded.length];
        for(int index = 0; index < encoded.length; index++) {
            tmp[index] = fromXorChars(toXorChars(encoded[index]));
        }
        decodedStrings = tmp;
        debug = Debug.getInstance(decodedStrings[0]);
        if(debug != null && Debug.isOn(decodedStrings[12])) {
            System.out.println(SSLConfig.splitEnabled ? fromXorChars(toXorChars("")) : fromXorChars(toXorChars("")));
        }

        final String propertyName = decodePropertyName("".toCharArray());
        // The property is read inside doPrivileged, so the lookup runs with this class's
        // privileges. An empty name skips the lookup and yields null.
        String propertyValue = (String)AccessController.doPrivileged(new PrivilegedAction() {

                    @Override
                    public Object run() {
                        return propertyName.isEmpty() ? null : System.getProperty(propertyName);
                    }

                });
        // Legacy renegotiation stays allowed unless the property is present and equals the decoded
        // value, ignoring case; an unset property allows it.
        if(propertyValue != null) {
            allowLegacyRenegotiation = !propertyValue.equalsIgnoreCase(fromXorChars(toXorChars("")));
        } else {
            allowLegacyRenegotiation = true;
        }
        if(debug != null && Debug.isOn(decodedStrings[12])) {
            System.out.println(allowLegacyRenegotiation ? fromXorChars(toXorChars("")) : fromXorChars(toXorChars("")));
        }
    }
}
