/*
 * Runs a TLS connection either over this socket's own connection or over an already-connected
 * socket it wraps; the inherited socket field points to this in the first case and to the wrapped
 * socket in the second. Outgoing records go through writeRecord and doWriteRecord, which add the
 * MAC, encrypt and send under writeLock. Incoming records go through readRecord, which under
 * readLock fills and decrypts each record and passes it by content type to the cipher switch, to
 * alert handling, to the handshaker or to the application. One integer state decides which
 * operations are allowed, and createHandshaker must run, through connect or initStreams, before a
 * handshake can begin. Every fatal path goes through sendAlert into the alert and closed states,
 * and a finished handshake replaces the session and notifies listeners on a separate thread.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import jdk.internal.access.SharedSecrets;

public final class SSLSocketImpl extends SSLSocketBase implements ConnectionContext {
    /**
     * The numeric order of the states matters: the code tests state < STATE_ALERT and state <
     * STATE_CLOSED, so 0 to 3 are live handshake or data states and 4 and above are ending states.
     * Renumbering them would change those range checks.
     */
    private static final int STATE_NEW = 0;
    private static final int STATE_HANDSHAKE_PENDING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_RENEGOTIATING = 3;
    private static final int STATE_ALERT = 4;
    private static final int STATE_CLOSING = 5;
    private static final int STATE_CLOSED = 6;
    private static final int STATE_APP_CLOSED = 7;
    /**
     * The field is volatile, but reads and writes mostly go through the synchronized getState and
     * setState or through blocks that hold the object monitor. Several methods call wait or
     * notifyAll on that monitor when the state changes during shutdown.
     */
    volatile private int state;
    /**
     * Set when a change cipher spec record is accepted and cleared when the handshake finishes or
     * is invalidated. A second such record in the same handshake is answered with a fatal alert.
     */
    private boolean ccsReceived;
    /**
     * True from an accepted change cipher spec until the next handshake record, which receives
     * this flag. Application data that arrives while it is true is a protocol error.
     */
    private boolean ccsPending;
    /**
     * Holds the first fatal error only. Later sendAlert calls keep it and throw it again, and
     * writeRecord and checkOpen report it once the socket has closed.
     */
    private SSLException handshakeError;
    /**
     * Holds one of the SSLEngineImpl client-auth constants. The need and want settings share this
     * field, so setting one replaces the other.
     */
    private byte clientAuthMode;
    private boolean serverMode;
    private CipherSuiteList cipherSuites;
    private boolean enableSessionCreation;
    private String peerHost;
    private boolean autoClose;
    /**
     * Captured by initialize from the constructing thread and handed out through getAccessContext.
     */
    private AccessControlContext accessContext;
    private String hostName;
    private String endpointAlgorithm;
    private AlgorithmConstraints algorithmConstraints;
    /**
     * handshakeLock lets only one thread drive the initial handshake. writeLock guards the output
     * cipher and writes to rawOutput. readLock lets only one thread read records. State changes
     * use the object monitor. sendAlert holds the monitor while it writes through writeLock, and
     * readRecord takes readLock before the monitor.
     */
    private final Object handshakeLock;
    final ReentrantLock writeLock;
    private final Object readLock;
    /**
     * A reusable record buffer that beginHandshake and drainInput create when they need one. Both
     * set it back to null when their reading loop ends normally.
     */
    private InputRecord inputRecord;
    /**
     * The read and write cipher and MAC pairs start as RecordCipher.INSTANCE and CipherState.NULL.
     * They are replaced at each change cipher spec by changeInputCipher and changeOutputCipher,
     * and the old ones are disposed.
     */
    private CipherState inputState;
    private CipherState outputState;
    private RecordCipher inputCipher;
    private RecordCipher outputCipher;
    private ContextConfig sslContext;
    private SSLSessionImpl session;
    /**
     * Not null from createHandshaker until readRecord sees the handshake done or invalidated and
     * clears it.
     */
    HandshakeProtocol handshaker;
    private volatile SSLSessionImpl handshakeSession;
    private SessionId sessionId;
    private boolean renegotiating;
    private boolean secureRenegotiation;
    /**
     * The setters store copies of the verify data, while the getters return the stored arrays
     * themselves. shutdown cleanup and sendAlert set all three to null.
     */
    private byte[] clientVerifyData;
    private byte[] serverVerifyData;
    private byte[] peerVerifyData;
    /**
     * Maps each registered listener to the AccessControlContext captured when it was added. The
     * map is null while no listener is registered.
     */
    private HashMap completionListeners;
    private InputStream rawInput;
    private OutputStream rawOutput;
    private RecordInputStream appInput;
    private ApplicationOutputStream appOutput;
    private ProtocolList protocols;
    private ProtocolVersion protocolVersion;
    private static final Debug debug;
    /**
     * True until the first application data record after each output cipher change.
     * shouldSplitRecord reads it to decide whether records should be split.
     */
    private boolean firstWritePending;
    /**
     * Buffer for records that are held back instead of sent at once. doWriteRecord allocates it on
     * first use with a capacity of 40 bytes.
     */
    private ByteArrayOutputStream heldBytes;
    static final byte LEVEL_NONE = 0;
    static final byte LEVEL_WARNING = 1;
    static final byte LEVEL_FATAL = 2;
    static final boolean useHostName;
    static boolean compatMode;
    /**
     * A table of 72 texts filled in the static initializer. Its indices are used throughout for
     * exception messages, debug output and the debug option name held at index 3.
     */
    private static final String[] messages;

    /**
     * Client socket by host name. peerHost and hostName are set before initialize, which does not
     * touch them. A null host connects to InetAddress.getByName(null), which Java resolves to the
     * loopback address, and a timeout of 0 means no connect timeout. connect then runs
     * initStreams, so the new socket ends in STATE_HANDSHAKE_PENDING.
     */
    SSLSocketImpl(ContextConfig contextConfig, String host, int port) throws IOException, UnknownHostException {
        // Every constructor repeats this same block of defaults, so a changed default must be
        // changed in all six.
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        this.peerHost = host;
        this.hostName = host;
        initialize(contextConfig, false);
        connect(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port), 0);
    }

    /**
     * Connects by address and leaves peerHost null, so getPeerHost works out a name later from the
     * connected address.
     */
    SSLSocketImpl(ContextConfig contextConfig, InetAddress address, int port) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        initialize(contextConfig, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * The local address is bound before connect, as Socket requires for a local bind to take
     * effect.
     */
    SSLSocketImpl(ContextConfig contextConfig, String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        this.peerHost = host;
        this.hostName = host;
        initialize(contextConfig, false);
        bind(new InetSocketAddress(localAddress, localPort));
        connect(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port), 0);
    }

    SSLSocketImpl(ContextConfig contextConfig, InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        initialize(contextConfig, false);
        bind(new InetSocketAddress(localAddress, localPort));
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * A server-side socket that is not connected here and stays in STATE_NEW until its streams are
     * set up elsewhere. cipherSuites and protocols are assigned after initialize because
     * initialize resets them to defaults, while clientAuthMode and the other settings assigned
     * before it are left alone by initialize.
     */
    SSLSocketImpl(ContextConfig contextConfig, boolean serverMode, CipherSuiteList cipherSuites, byte clientAuthMode, boolean enableSessionCreation, ProtocolList protocols, String endpointAlgorithm, AlgorithmConstraints constraints) throws IOException {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        this.clientAuthMode = clientAuthMode;
        this.enableSessionCreation = enableSessionCreation;
        this.endpointAlgorithm = endpointAlgorithm;
        this.algorithmConstraints = constraints;
        initialize(contextConfig, serverMode);
        this.cipherSuites = cipherSuites;
        this.protocols = protocols;
    }

    /**
     * An unconnected socket; connect must be called before any stream or handshake use.
     */
    SSLSocketImpl(ContextConfig contextConfig) {
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        initialize(contextConfig, false);
    }

    /**
     * Layers TLS over a socket that must already be connected, otherwise a SocketException is
     * thrown. initStreams takes the wrapped socket's streams and prepares the client handshaker.
     * autoClose decides whether closing this socket also closes the wrapped one.
     */
    SSLSocketImpl(ContextConfig contextConfig, Socket socket, String host, int port, boolean autoClose) throws IOException {
        super(socket);
        this.enableSessionCreation = true;
        this.autoClose = true;
        this.endpointAlgorithm = null;
        this.algorithmConstraints = null;
        this.handshakeLock = new Object();
        this.writeLock = new ReentrantLock();
        this.readLock = new Object();
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.firstWritePending = true;
        this.heldBytes = null;
        if (!socket.isConnected()) {
            throw new SocketException(messages[8]);
        }
        this.peerHost = host;
        this.hostName = host;
        initialize(contextConfig, false);
        this.autoClose = autoClose;
        initStreams();
    }

    /**
     * Puts the socket back into STATE_NEW with the null session, no ciphers, the default cipher
     * suites and the context's default protocols for the mode, where the argument passed is the
     * client-mode flag. It also captures the access context and creates the application streams.
     * Callers with their own suites or protocols must assign them after this call.
     */
    private void initialize(ContextConfig contextConfig, boolean serverMode) {
        this.sslContext = contextConfig;
        this.session = SSLSessionImpl.NULL_SESSION;
        this.handshakeSession = null;
        this.serverMode = serverMode;
        this.state = STATE_NEW;
        this.ccsReceived = false;
        this.inputCipher = RecordCipher.INSTANCE;
        this.inputState = CipherState.NULL;
        this.outputCipher = RecordCipher.INSTANCE;
        this.outputState = CipherState.NULL;
        this.cipherSuites = CipherSuiteList.getDefault();
        this.protocols = new ProtocolList(this.sslContext.getDefaultProtocols(!this.serverMode));
        this.inputRecord = null;
        this.accessContext = AccessController.getContext();
        this.appInput = new RecordInputStream(this);
        this.appOutput = new ApplicationOutputStream(this);
    }

    @Override // java.net.Socket
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (this.socket != this) {
            throw new SocketException(messages[27]);
        } else if (!(endpoint instanceof InetSocketAddress)) {
            throw new SocketException(messages[28]);
        } else {
            super.connect(endpoint, timeout);
            initStreams();
        }
    }

    void initStreams() throws IOException {
        // Raw bytes are read from and written to whichever socket actually carries the connection.
        // createHandshaker must come after this because handshakers are built around the ready
        // streams.
        if (this.socket == this) {
            this.rawInput = super.getInputStream();
            this.rawOutput = super.getOutputStream();
        } else {
            this.rawInput = this.socket.getInputStream();
            this.rawOutput = this.socket.getOutputStream();
        }
        createHandshaker();
    }

    /**
     * Synchronized so a state read is ordered with the monitor-guarded changes made elsewhere.
     */
    private synchronized int getState() {
        return this.state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    AccessControlContext getAccessContext() {
        return this.accessContext;
    }

    void writeRecord(OutputRecord r) throws IOException {
        writeRecord(r, false);
    }

    /**
     * Only application data (content type 23) waits on the state. A pending handshake is first run
     * to completion and the state checked again. In STATE_ALERT, sendAlert throws. Closing or
     * closed states throw the stored handshake error or a SocketException. Alerts and handshake
     * messages skip this loop so they can be sent during the handshake.
     */
    void writeRecord(OutputRecord r, boolean holdRecord) throws IOException {
        while (r.contentType() == 23) {
            switch (getState()) {
                case STATE_HANDSHAKE_PENDING:
                    beginHandshake();
                    continue;
                case STATE_CONNECTED:
                case STATE_RENEGOTIATING:
                    break;
                case STATE_ALERT:
                    sendAlert((byte) 0, messages[23]);
                    continue;
                case STATE_CLOSING:
                case STATE_CLOSED:
                case STATE_APP_CLOSED:
                    if (this.handshakeError != null) {
                        throw this.handshakeError;
                    }
                    throw new SocketException(messages[20]);
                default:
                    throw new SSLProtocolException(messages[21]);
            }
            break;
        }
        // Empty records are not written at all.
        if (r.isEmpty()) {
            return;
        }
        // A close_notify alert (description 0) must not block forever behind a stuck writer. With
        // SO_LINGER set, it waits up to the linger time in seconds for writeLock; without it, it
        // tries the lock once. If the lock cannot be taken the alert is dropped, a layered socket
        // without autoClose is failed without a further alert record (-1), and sessions at or
        // below the LEGACY version are invalidated.
        if (r.isAlert((byte) 0)) {
            if (getSoLinger() >= 0) {
                // Thread.interrupted() clears the flag so that tryLock does not fail at once with
                // InterruptedException. The flag is restored after the attempt, including when the
                // wait itself was interrupted.
                boolean interrupted = Thread.interrupted();
                try {
                    if (this.writeLock.tryLock(getSoLinger(), TimeUnit.SECONDS)) {
                        try {
                            doWriteRecord(r, holdRecord);
                        } finally {
                            this.writeLock.unlock();
                        }
                    } else {
                        SSLException ssle = new SSLException(messages[24]);
                        if (this.socket != this && !this.autoClose) {
                            sendAlert((byte) -1, ssle);
                        } else if (debug != null && Debug.isOn(messages[3])) {
                            System.out.println(threadName() + messages[22] + ssle);
                        }
                        if (this.protocolVersion.value <= ProtocolVersion.LEGACY.value) {
                            this.session.invalidate();
                        }
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            } else if (this.writeLock.tryLock()) {
                try {
                    doWriteRecord(r, holdRecord);
                } finally {
                    this.writeLock.unlock();
                }
            } else {
                SSLException ssle2 = new SSLException(messages[19]);
                if (this.socket != this && !this.autoClose) {
                    sendAlert((byte) -1, ssle2);
                } else if (debug != null && Debug.isOn(messages[3])) {
                    System.out.println(threadName() + messages[22] + ssle2);
                }
                if (this.protocolVersion.value <= ProtocolVersion.LEGACY.value) {
                    this.session.invalidate();
                }
            }
        } else {
            // All other records wait as long as needed for the write lock.
            this.writeLock.lock();
            try {
                doWriteRecord(r, holdRecord);
            } finally {
                this.writeLock.unlock();
            }
        }
    }

    /**
     * MAC first, then encryption, using the current output pair that writeLock keeps stable. When
     * TCP_NODELAY is on, holding is turned off so the record goes out immediately; otherwise the
     * buffer is created on demand and passed to send. After sending, live states check whether the
     * MAC state is used up or needs renegotiation.
     */
    private void doWriteRecord(OutputRecord r, boolean holdRecord) throws IOException {
        r.addMac(this.outputState);
        r.encrypt(this.outputCipher);
        if (holdRecord) {
            if (getTcpNoDelay()) {
                holdRecord = false;
            } else if (this.heldBytes == null) {
                this.heldBytes = new ByteArrayOutputStream(40);
            }
        }
        r.send(this.rawOutput, holdRecord, this.heldBytes);
        if (this.state < STATE_ALERT) {
            checkRecordState(this.outputState, r.contentType());
        }
        if (this.firstWritePending && r.contentType() == 23) {
            this.firstWritePending = false;
        }
    }

    /**
     * Takes writeLock so the cipher, the protocol version and the first-write flag are read
     * together. The method returns true only for protocol versions at or below LEGACY, with a CBC
     * cipher, after the first data record under that cipher, and when SSLConfig.splitEnabled is
     * set.
     */
    boolean shouldSplitRecord() {
        this.writeLock.lock();
        try {
            return this.protocolVersion.value <= ProtocolVersion.LEGACY.value && this.outputCipher.isCbcMode() && !this.firstWritePending && SSLConfig.splitEnabled;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * A pending initial handshake is completed before the caller's record read, so application
     * reads never see handshake traffic.
     */
    void readRecord(InputRecord r) throws IOException {
        if (getState() == STATE_HANDSHAKE_PENDING) {
            beginHandshake();
        }
        readRecord(r, true);
    }

    /**
     * Reads records until one is returned to the caller or the state ends in CLOSED, ALERT or
     * APP_CLOSED, in which case the record is closed. When needAppData is false, the caller only
     * wants the handshake finished: the loop stops once the state is CONNECTED, and an application
     * record is an error.
     */
    private void readRecord(InputRecord r, boolean needAppData) throws IOException {
        synchronized (this.readLock) {
            int state;
            while ((state = getState()) != STATE_CLOSED && state != STATE_ALERT && state != STATE_APP_CLOSED) {
                try {
                    // Cleared for each record so that a handshake or alert record is never taken
                    // for application data.
                    r.setAppDataValid(false);
                    r.fill(this.rawInput, this.rawOutput);
                } catch (SSLProtocolException spe) {
                    try {
                        sendAlert((byte) 10, spe);
                    } catch (IOException e2) {
                    }
                    throw spe;
                } catch (EOFException eof) {
                    boolean handshaking = getState() <= STATE_HANDSHAKE_PENDING;
                    boolean rethrow = requireCloseNotify || handshaking;
                    if (debug != null && Debug.isOn(messages[3])) {
                        System.out.println(threadName() + messages[54] + (rethrow ? messages[62] : messages[59]));
                    }
                    if (rethrow) {
                        SSLException e3 = handshaking ? new SSLHandshakeException(messages[56]) : new SSLProtocolException(messages[64]);
                        e3.initCause(eof);
                        throw e3;
                    }
                    shutdown(false);
                    continue;
                }
                try {
                    r.decrypt(this.inputState, this.inputCipher);
                } catch (BadPaddingException e) {
                    sendAlert(r.contentType() == 22 ? (byte) 40 : (byte) 20, e.getMessage(), e);
                }
                // Record handling changes state, the handshaker and the ciphers, so it runs under
                // the object monitor. This keeps it from mixing with the synchronized setters and
                // sendAlert.
                synchronized (this) {
                    switch (r.contentType()) {
                        // Change cipher spec is accepted only during a handshake or renegotiation,
                        // when the handshaker is ready for it and none has arrived yet, and only
                        // with a body of exactly one byte equal to 1. After that the read side
                        // switches to the newly negotiated cipher and MAC.
                        case 20:
                            if (this.state != STATE_HANDSHAKE_PENDING && this.state != STATE_RENEGOTIATING || !this.handshaker.canAcceptChangeCipherSpec() || this.ccsReceived) {
                                sendAlert((byte) 10, messages[61] + this.state + messages[58] + this.handshaker.state);
                            } else if (r.available() != 1 || r.read() != 1) {
                                sendAlert((byte) 10, messages[55]);
                            }
                            this.ccsReceived = true;
                            changeInputCipher();
                            this.ccsPending = true;
                            continue;
                        case 21:
                            processAlert(r);
                            continue;
                        // In CONNECTED, a handshake message from the peer makes createHandshaker
                        // start a renegotiation; in the two handshake states it does nothing. A
                        // renegotiation pins the current protocol version on activation, while the
                        // first handshake passes null.
                        case 22:
                            createHandshaker();
                            if (!this.handshaker.activated()) {
                                if (this.state == STATE_RENEGOTIATING) {
                                    this.handshaker.activate(this.protocolVersion);
                                } else {
                                    this.handshaker.activate(null);
                                }
                            }
                            this.handshaker.processRecord(r, this.ccsPending);
                            // Cleared after each handshake record, so only the message that
                            // directly follows the change cipher spec sees the flag.
                            this.ccsPending = false;
                            // An invalidated handshake is dropped and a renegotiation falls back
                            // to CONNECTED, keeping the old session.
                            if (this.handshaker.invalidated) {
                                this.handshaker = null;
                                this.ccsReceived = false;
                                if (this.state == STATE_RENEGOTIATING) {
                                    this.state = STATE_CONNECTED;
                                }
                            } else if (this.handshaker.isDone()) {
                                this.session = this.handshaker.getSession();
                                this.sessionId = this.session.getSessionId();
                                this.handshakeSession = null;
                                this.handshaker = null;
                                this.state = STATE_CONNECTED;
                                this.renegotiating = false;
                                this.ccsReceived = false;
                                if (this.completionListeners != null) {
                                    HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, this.session);
                                    new HandshakeNotifier(new HashMap(this.completionListeners).entrySet(), event).start();
                                }
                            }
                            // When only the handshake was wanted, stop once connected; otherwise
                            // keep reading until application data arrives.
                            if (!needAppData && this.state == STATE_CONNECTED) {
                                break;
                            }
                            continue;
                        case 23:
                            // Application data is allowed while connected, renegotiating or
                            // closing, but not between change cipher spec and the next handshake
                            // message.
                            if (this.state != STATE_CONNECTED && this.state != STATE_RENEGOTIATING && this.state != STATE_CLOSING) {
                                throw new SSLProtocolException(messages[60] + this.state);
                            }
                            if (this.ccsPending) {
                                throw new SSLProtocolException(messages[57]);
                            }
                            if (!needAppData) {
                                throw new SSLException(messages[53]);
                            }
                            r.setAppDataValid(true);
                            break;
                        // Records of unknown type are skipped after an optional debug line.
                        default:
                            if (debug != null && Debug.isOn(messages[3])) {
                                System.out.println(threadName() + messages[63] + r.contentType());
                            }
                            continue;
                    }
                    // Only records that leave the loop through break reach this check; records
                    // handled with continue skip it.
                    if (this.state < STATE_ALERT) {
                        checkRecordState(this.inputState, r.contentType());
                    }
                }
                return;
            }
            r.close();
        }
    }

    /**
     * Nothing is checked before a real MAC state exists. A used-up MAC state is fatal with
     * handshake_failure (40). A MAC state that asks for renegotiation starts a new handshake, but
     * only after non-handshake records, so handshake traffic never starts another handshake.
     */
    private void checkRecordState(CipherState mac, byte recordType) throws IOException {
        if (this.state < STATE_ALERT && mac != CipherState.NULL) {
            if (mac.isExhausted()) {
                if (debug != null && Debug.isOn(messages[3])) {
                    System.out.println(threadName() + messages[13] + messages[15]);
                }
                sendAlert((byte) 40, messages[12]);
            }
            if (recordType != 22) {
                if (mac.needsRenegotiation()) {
                    if (debug != null && Debug.isOn(messages[3])) {
                        System.out.println(threadName() + messages[14] + messages[11]);
                    }
                    startHandshake();
                }
            }
        }
    }

    RecordInputStream getAppInput() {
        return this.appInput;
    }

    ApplicationOutputStream getAppOutput() {
        return this.appOutput;
    }

    /**
     * Moves NEW to HANDSHAKE_PENDING, or CONNECTED to RENEGOTIATING with the renegotiating flag
     * set, and builds the matching server or client handshaker. The pending and renegotiating
     * states already have a handshaker, so the call returns. Any ending state throws
     * IllegalStateException.
     */
    private void createHandshaker() {
        switch (this.state) {
            case STATE_NEW:
            case STATE_CONNECTED:
                if (this.state == STATE_NEW) {
                    this.state = STATE_HANDSHAKE_PENDING;
                } else {
                    this.state = STATE_RENEGOTIATING;
                }
                boolean isRenegotiation = false;
                if (this.state == STATE_RENEGOTIATING) {
                    isRenegotiation = true;
                    this.renegotiating = true;
                    if (debug != null && Debug.isOn(messages[3])) {
                        System.out.println(threadName() + messages[46]);
                    }
                }
                if (this.serverMode) {
                    this.handshaker = new ServerHandshaker(this, this.sslContext, this.protocols, this.clientAuthMode, isRenegotiation);
                } else {
                    // The client handshaker gets the current protocol version and whether this is
                    // the first handshake, checked here as state == STATE_HANDSHAKE_PENDING.
                    this.handshaker = new ClientHandshaker(this, this.sslContext, this.protocols, this.protocolVersion, this.state == STATE_HANDSHAKE_PENDING, isRenegotiation);
                }
                // Example: a client in compatMode starting its first handshake sends the
                // configured suites plus the signaling suite. During renegotiation, a configured
                // RENEGOTIATION_SCSV is removed. In every other case the list is used as
                // configured.
                if (!this.serverMode && compatMode && !isRenegotiation) {
                    this.handshaker.cipherSuites = this.cipherSuites.withSignalingSuite();
                } else if (isRenegotiation && this.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                    this.handshaker.cipherSuites = this.cipherSuites.withoutSignalingSuite();
                } else {
                    this.handshaker.cipherSuites = this.cipherSuites;
                }
                this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
                this.handshaker.setAlgorithmConstraints(this.algorithmConstraints);
                return;
            case STATE_HANDSHAKE_PENDING:
            case STATE_RENEGOTIATING:
                return;
            default:
                throw new IllegalStateException(messages[45]);
        }
    }

    /**
     * The state is checked again inside handshakeLock, so a second thread that waited here finds
     * the handshake done and returns. The temporary input record takes the handshake hash and
     * hello version from the application input buffer before readRecord runs with needAppData
     * false until the handshake ends.
     */
    private void beginHandshake() throws IOException {
        synchronized (this.handshakeLock) {
            if (getState() == STATE_HANDSHAKE_PENDING) {
                continueHandshake();
                if (this.inputRecord == null) {
                    this.inputRecord = new InputRecord();
                    this.inputRecord.setHandshakeHash(this.appInput.buffer.getHandshakeHash());
                    this.inputRecord.setHelloVersion(this.appInput.buffer.getHelloVersion());
                    this.inputRecord.enableFormatChecks();
                }
                readRecord(this.inputRecord, false);
                this.inputRecord = null;
            }
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public void startHandshake() throws IOException {
        handshake(true);
    }

    /**
     * keepAlive is passed to handleException. startHandshake passes true, so an interrupted read
     * is rethrown without closing; getSession passes false, so the same failure ends the
     * connection with an alert.
     */
    private void handshake(boolean keepAlive) throws IOException {
        ensureOpen();
        try {
            if (getState() == STATE_HANDSHAKE_PENDING) {
                beginHandshake();
            } else {
                continueHandshake();
            }
        } catch (Exception e) {
            handleException(e, keepAlive);
        }
    }

    /**
     * Runs under the object monitor. NEW means not connected yet and throws. CONNECTED starts a
     * renegotiation handshaker. A renegotiation already in progress is left alone, and ending
     * states throw.
     */
    private synchronized void continueHandshake() throws IOException {
        switch (this.state) {
            case STATE_NEW:
                throw new SocketException(messages[49]);
            case STATE_HANDSHAKE_PENDING:
                break;
            case STATE_CONNECTED:
                createHandshaker();
                break;
            case STATE_RENEGOTIATING:
                return;
            default:
                throw new SocketException(messages[50]);
        }
        // Activation happens once per handshaker. A client always kickstarts, sending its first
        // message. A server kickstarts only for a renegotiation and then resets the handshake
        // digest, so the message it just sent is not counted in the hash.
        if (!this.handshaker.activated()) {
            if (this.state == STATE_RENEGOTIATING) {
                this.handshaker.activate(this.protocolVersion);
            } else {
                this.handshaker.activate(null);
            }
            if (this.handshaker instanceof ClientHandshaker) {
                this.handshaker.kickstart();
            } else if (this.state != STATE_HANDSHAKE_PENDING) {
                this.handshaker.kickstart();
                this.handshaker.handshakeDigest.reset();
            }
        }
    }

    @Override // java.net.Socket
    public boolean isClosed() {
        return this.state == STATE_APP_CLOSED;
    }

    /**
     * Returns false while the connection is usable or closing, and true when it is closed with no
     * stored error. It throws when the socket was never connected, after close(), or when a stored
     * handshake error exists, which is wrapped with that error as its cause. STATE_ALERT takes the
     * default branch.
     */
    boolean checkOpen() throws IOException {
        switch (getState()) {
            case STATE_NEW:
                throw new SocketException(messages[6]);
            case STATE_HANDSHAKE_PENDING:
            case STATE_CONNECTED:
            case STATE_RENEGOTIATING:
            case STATE_CLOSING:
                return false;
            case STATE_CLOSED:
            default:
                if (this.handshakeError == null) {
                    return true;
                }
                IOException e = new SSLException(messages[29] + this.handshakeError);
                e.initCause(this.handshakeError);
                throw e;
            case STATE_APP_CLOSED:
                throw new SocketException(messages[7]);
        }
    }

    /**
     * Stricter than checkOpen: a socket that is closing or closed is rejected as well.
     */
    void ensureOpen() throws IOException {
        if (checkOpen() || getState() == STATE_CLOSING) {
            throw new SocketException(messages[48]);
        }
    }

    /**
     * Closes the transport even for a layered socket without autoClose; fatal alerts use this
     * path.
     */
    protected void closeSocket() throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[5]);
        }
        if (this.socket == this) {
            super.close();
        } else {
            this.socket.close();
        }
    }

    /**
     * The ordinary close path. A layered socket without autoClose is not closed; when suggestClose
     * is set, the input is read until the peer's close completes so the wrapped socket is left at
     * a clean record boundary.
     */
    private void closeImpl(boolean suggestClose) throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[51]);
        }
        if (this.socket == this) {
            super.close();
        } else if (this.autoClose) {
            this.socket.close();
        } else if (suggestClose) {
            drainInput(false);
        }
    }

    @Override // java.net.Socket, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[47]);
        }
        shutdown(true);
        setState(STATE_APP_CLOSED);
    }

    /**
     * Sockets that are new or already closed return at once, and a socket in STATE_ALERT only
     * closes its transport. Otherwise the first caller sends close_notify and moves to CLOSING. If
     * that send fails, it moves to ALERT, keeps the error and cleans up. A later caller that finds
     * CLOSING returns if asynchronous, or waits until the state reaches CLOSED.
     */
    private void shutdown(boolean synchronous) throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[17] + synchronous + "");
        }
        boolean doCleanup = false;
        Throwable closeError = null;
        try {
            switch (getState()) {
                case STATE_NEW:
                case STATE_CLOSED:
                case STATE_APP_CLOSED:
                    return;
                case STATE_ALERT:
                    closeSocket();
                    return;
                default: {
                    int currentState;
                    synchronized (this) {
                        if ((currentState = getState()) == STATE_CLOSED || currentState == STATE_ALERT || currentState == STATE_APP_CLOSED) {
                            break;
                        }
                        if (currentState != STATE_CLOSING) {
                            try {
                                sendWarningAlert((byte) 0);
                                this.state = STATE_CLOSING;
                            } catch (Throwable th) {
                                this.state = STATE_ALERT;
                                closeError = th;
                                doCleanup = true;
                                closeImpl(synchronous);
                            }
                        }
                    }
                    if (currentState == STATE_CLOSING) {
                        if (debug != null && Debug.isOn(messages[3])) {
                            System.out.println(threadName() + messages[16] + getState());
                        }
                        if (!synchronous) {
                            return;
                        }
                        synchronized (this) {
                            // The wait ignores interrupts; it ends only when the finally block of
                            // the closing thread calls notifyAll.
                            while (this.state < STATE_CLOSED) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        if (debug != null && Debug.isOn(messages[3])) {
                            System.out.println(threadName() + messages[18] + getState());
                        }
                        return;
                    }
                    if (!doCleanup) {
                        doCleanup = true;
                        closeImpl(synchronous);
                    }
                    return;
                }
            }
        } finally {
            synchronized (this) {
                this.state = this.state == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CLOSED;
                notifyAll();
            }
            if (doCleanup) {
                this.inputState.dispose();
                this.outputState.dispose();
                this.sessionId = null;
                this.renegotiating = false;
                this.clientVerifyData = null;
                this.serverVerifyData = null;
                this.peerVerifyData = null;
                resetCiphers();
            }
            if (closeError != null) {
                if (closeError instanceof Error) {
                    throw (Error) closeError;
                }
                if (closeError instanceof RuntimeException) {
                    throw (RuntimeException) closeError;
                }
            }
        }
    }

    /**
     * Reads and handles records until the connection ends, so alerts and close_notify from the
     * peer are processed; the data records read here are not handed to the application streams.
     * Read timeouts are logged and reading goes on. Other I/O errors end the loop and are rethrown
     * only when rethrow is true.
     */
    void drainInput(boolean rethrow) throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[2] + getState());
        }
        try {
            int state;
            while ((state = getState()) != STATE_CLOSED && state != STATE_ALERT && state != STATE_APP_CLOSED) {
                if (this.inputRecord == null) {
                    this.inputRecord = new InputRecord();
                }
                try {
                    readRecord(this.inputRecord, true);
                } catch (SocketTimeoutException te) {
                    if (debug != null && Debug.isOn(messages[3])) {
                        System.out.println(threadName() + messages[4] + te);
                    }
                }
            }
            this.inputRecord = null;
        } catch (IOException e) {
            if (debug != null && Debug.isOn(messages[3])) {
                System.out.println(threadName() + messages[1] + e);
            }
            if (rethrow) {
                throw e;
            }
        }
    }

    /**
     * Each cipher is disposed while holding the lock of the side that uses it, so a reader or
     * writer in progress finishes with the cipher first.
     */
    private void resetCiphers() {
        synchronized (this.readLock) {
            this.inputCipher.dispose();
        }
        this.writeLock.lock();
        try {
            this.outputCipher.dispose();
        } finally {
            this.writeLock.unlock();
        }
    }

    void handleException(Exception e) throws IOException {
        handleException(e, true);
    }

    /**
     * Read timeouts (InterruptedIOException) with keepAlive, and all SocketExceptions, pass
     * through without closing. Once an error is stored, I/O errors are rethrown and others become
     * internal_error (80). A plain IOException tries to send unexpected_message (10) and then
     * rethrows itself. Otherwise SSLHandshakeException maps to 40, other SSLExceptions to 10, and
     * any non-I/O exception to 80, for example a RuntimeException thrown during a handshake.
     */
    private synchronized void handleException(Exception e, boolean keepAlive) throws IOException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[25] + e.toString());
        }
        if ((e instanceof InterruptedIOException) && keepAlive) {
            throw ((IOException) e);
        } else if (e instanceof SocketException) {
            throw ((IOException) e);
        } else if (this.handshakeError != null) {
            if (e instanceof IOException) {
                throw ((IOException) e);
            }
            throw AlertDescription.createSSLException((byte) 80, e, messages[26]);
        } else {
            boolean isSSLException = e instanceof SSLException;
            if (!isSSLException && (e instanceof IOException)) {
                try {
                    sendAlert((byte) 10, e);
                } catch (IOException e2) {
                }
                throw ((IOException) e);
            }
            byte alertType = isSSLException ? (e instanceof SSLHandshakeException ? (byte) 40 : (byte) 10) : (byte) 80;
            sendAlert(alertType, e);
        }
    }

    /**
     * Never throws, because sendAlertRecord only logs write failures.
     */
    void sendWarningAlert(byte alertDescription) {
        sendAlertRecord(LEVEL_WARNING, alertDescription);
    }

    synchronized void sendAlert(byte description, String message) throws IOException {
        sendAlert(description, message, null);
    }

    synchronized void sendAlert(byte description, Throwable cause) throws IOException {
        sendAlert(description, null, cause);
    }

    /**
     * On its normal path this ends by throwing the stored handshake error. It closes the
     * application input buffer, invalidates both sessions and enters STATE_ALERT, which
     * sendAlertRecord still accepts because only CLOSING and later are refused. Only the first
     * failure sends an alert record and stores its error; a description of -1 stores the error
     * without sending a record. During the initial handshake, bytes still unread on the raw input
     * are skipped first.
     */
    synchronized void sendAlert(byte description, String message, Throwable cause) throws IOException {
        if (this.appInput != null && this.appInput.buffer != null) {
            this.appInput.buffer.close();
        }
        this.session.invalidate();
        if (this.handshakeSession != null) {
            this.handshakeSession.invalidate();
        }
        int oldState = this.state;
        this.state = STATE_ALERT;
        if (this.handshakeError == null) {
            if (oldState == STATE_HANDSHAKE_PENDING) {
                this.rawInput.skip(this.rawInput.available());
            }
            if (description != -1) {
                sendAlertRecord(LEVEL_FATAL, description);
            }
            // An SSLException cause is kept as it is; any other cause, or a bare message, is
            // wrapped through AlertDescription.createSSLException with this description.
            if (cause instanceof SSLException) {
                this.handshakeError = (SSLException) cause;
            } else {
                this.handshakeError = AlertDescription.createSSLException(description, cause, message);
            }
        }
        closeSocket();
        // Leaves the state CLOSED, or APP_CLOSED if close() had already run, and disposes of the
        // ciphers, the MAC states and the per-connection renegotiation data.
        if (this.state < STATE_CLOSED) {
            this.state = oldState == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CLOSED;
            this.inputCipher.dispose();
            this.outputCipher.dispose();
            this.inputState.dispose();
            this.outputState.dispose();
            this.sessionId = null;
            this.renegotiating = false;
            this.clientVerifyData = null;
            this.serverVerifyData = null;
            this.peerVerifyData = null;
        }
        throw this.handshakeError;
    }

    /**
     * An alert is two bytes, level then description. A description byte read as -1, such as from a
     * read past the end of the record, is answered with illegal_parameter (47). Any level other
     * than warning is treated as fatal.
     */
    private void processAlert(InputRecord r) throws IOException {
        byte level = (byte) r.read();
        byte description = (byte) r.read();
        if (description == -1) {
            sendAlert((byte) 47, messages[35]);
        }
        if (debug != null && (Debug.isOn(messages[32]) || Debug.isOn(messages[40]))) {
            synchronized (System.out) {
                System.out.print(threadName());
                System.out.print(messages[37] + this.protocolVersion + messages[33]);
                if (level == LEVEL_FATAL) {
                    System.out.print(messages[41]);
                } else if (level == LEVEL_WARNING) {
                    System.out.print(messages[38]);
                } else {
                    System.out.print(messages[34] + (255 & level) + messages[42]);
                }
                System.out.println(AlertDescription.getDescription(description));
            }
        }
        if (level != LEVEL_WARNING) {
            String reason = messages[36] + AlertDescription.getDescription(description);
            // The peer's error is stored first, so the following sendAlert sends no alert back and
            // throws the peer's error, not a generic one.
            if (this.handshakeError == null) {
                this.handshakeError = AlertDescription.createSSLException(description, reason);
            }
            sendAlert((byte) 10, reason);
        } else if (description == 0) {
            if (this.state == STATE_HANDSHAKE_PENDING) {
                sendAlert((byte) 10, messages[39]);
            } else {
                shutdown(false);
            }
        } else if (this.handshaker != null) {
            this.handshaker.handshakeAlert(description);
        }
    }

    /**
     * Nothing is sent once close_notify has gone out or the socket has closed. During the initial
     * handshake, an alert is written only after the handshaker has started. The record carries the
     * current protocol version, and write failures are only logged, so callers go on to their own
     * error handling.
     */
    private void sendAlertRecord(byte level, byte description) {
        if (this.state >= STATE_CLOSING) {
            return;
        }
        if (this.state != STATE_HANDSHAKE_PENDING || (this.handshaker != null && this.handshaker.started())) {
            OutputRecord r = new OutputRecord((byte) 21);
            r.setVersion(this.protocolVersion);
            boolean printStuff = debug != null && Debug.isOn(messages[3]);
            if (printStuff) {
                synchronized (System.out) {
                    System.out.print(threadName());
                    System.out.print(messages[68] + this.protocolVersion + messages[33]);
                    if (level == LEVEL_FATAL) {
                        System.out.print(messages[41]);
                    } else if (level == LEVEL_WARNING) {
                        System.out.print(messages[38]);
                    } else {
                        System.out.print(messages[70] + (255 & level) + messages[42]);
                    }
                    System.out.println(messages[67] + AlertDescription.getDescription(description));
                }
            }
            r.write(level);
            r.write(description);
            try {
                writeRecord(r);
            } catch (IOException e) {
                if (printStuff) {
                    System.out.println(threadName() + messages[69] + e);
                }
            }
        }
    }

    /**
     * Allowed only during a handshake. The handshaker supplies the new read cipher and MAC state,
     * and a GeneralSecurityException becomes an SSLException with it as cause. The old pair is
     * disposed only after both new ones are obtained.
     */
    private void changeInputCipher() throws SSLException {
        if (this.state != STATE_HANDSHAKE_PENDING && this.state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(messages[30]);
        }
        RecordCipher oldCipher = this.inputCipher;
        CipherState oldState = this.inputState;
        try {
            this.inputCipher = this.handshaker.newReadCipher();
            this.inputState = this.handshaker.newReadMac();
        } catch (GeneralSecurityException e) {
            throw ((SSLException) new SSLException(messages[31]).initCause(e));
        }
        oldCipher.dispose();
        oldState.dispose();
    }

    void changeOutputCipher() throws SSLException {
        if (this.state != STATE_HANDSHAKE_PENDING && this.state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(messages[30]);
        }
        RecordCipher oldCipher = this.outputCipher;
        CipherState oldState = this.outputState;
        try {
            this.outputCipher = this.handshaker.newWriteCipher();
            this.outputState = this.handshaker.newWriteMac();
        } catch (GeneralSecurityException e) {
            throw ((SSLException) new SSLException(messages[31]).initCause(e));
        }
        oldCipher.dispose();
        oldState.dispose();
        // Resetting this flag makes shouldSplitRecord return false for the first data record under
        // the new write cipher.
        this.firstWritePending = true;
    }

    /**
     * The application output buffer is updated too, so later data records carry the negotiated
     * version.
     */
    synchronized void setProtocolVersion(ProtocolVersion that) {
        this.protocolVersion = that;
        this.appOutput.buffer.setVersion(that);
    }

    /**
     * Works out a name once, only when none was given. With useHostName off it uses the host name
     * the address was created with, or the address text; with it on it asks
     * InetAddress.getHostName. The result is cached in peerHost.
     */
    public synchronized String getPeerHost() {
        if (this.peerHost == null || this.peerHost.length() == 0) {
            if (!useHostName) {
                this.peerHost = resolveHostName(getInetAddress());
            } else {
                this.peerHost = getInetAddress().getHostName();
            }
        }
        return this.peerHost;
    }

    /**
     * Uses the host name stored inside the InetAddress through SharedSecrets, and falls back to
     * the literal address text when none is stored.
     */
    private static String resolveHostName(InetAddress addr) {
        String host = SharedSecrets.getJavaNetInetAddressAccess().getOriginalHostName(addr);
        if (host == null || host.length() == 0) {
            host = addr.getHostAddress();
        }
        return host;
    }

    synchronized String getHostName() {
        return this.hostName;
    }

    /**
     * Updates both the name reported to callers and the one returned by getHostName.
     */
    public synchronized void setPeerHost(String host) {
        this.peerHost = host;
        this.hostName = host;
    }

    protected synchronized int getAvailable() throws IOException {
        return this.rawInput.available();
    }

    @Override // java.net.Socket
    public synchronized InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(messages[7]);
        } else if (this.state == STATE_NEW) {
            throw new SocketException(messages[6]);
        } else {
            return this.appInput;
        }
    }

    @Override // java.net.Socket
    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException(messages[7]);
        } else if (this.state == STATE_NEW) {
            throw new SocketException(messages[6]);
        } else {
            return this.appOutput;
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public SSLSession getSession() {
        if (getState() == STATE_HANDSHAKE_PENDING) {
            try {
                handshake(false);
            } catch (IOException e) {
                if (debug != null && Debug.isOn(messages[40])) {
                    System.out.println(threadName() + messages[52] + e);
                }
            }
        }
        SSLSessionImpl currentSession;
        synchronized (this) {
            currentSession = this.session;
        }
        return currentSession;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized SSLSession getHandshakeSession() {
        return this.handshakeSession;
    }

    public synchronized void setHandshakeSession(SSLSessionImpl session) {
        this.handshakeSession = session;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setEnableSessionCreation(boolean flag) {
        this.enableSessionCreation = flag;
        if (this.handshaker != null && !this.handshaker.started()) {
            this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setNeedClientAuth(boolean flag) {
        this.clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_NEED : SSLEngineImpl.CLIENT_AUTH_NONE;
        if (this.handshaker != null && (this.handshaker instanceof ServerHandshaker) && !this.handshaker.started()) {
            ((ServerHandshaker) this.handshaker).setClientAuthMode(this.clientAuthMode);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized boolean getNeedClientAuth() {
        return this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setWantClientAuth(boolean flag) {
        // Unlike setNeedClientAuth, this passes the new mode on only while the server handshaker
        // is not yet activated.
        this.clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_WANT : SSLEngineImpl.CLIENT_AUTH_NONE;
        if (this.handshaker != null && (this.handshaker instanceof ServerHandshaker) && !this.handshaker.activated()) {
            ((ServerHandshaker) this.handshaker).setClientAuthMode(this.clientAuthMode);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized boolean getWantClientAuth() {
        return this.clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setUseClientMode(boolean flag) {
        int oldState = this.state;
        switch (oldState) {
            case STATE_NEW:
                if (this.serverMode != (!flag) && ProtocolList.isDefault(this.protocols, !flag)) {
                    this.protocols = ProtocolList.getDefault(!flag);
                }
                this.serverMode = !flag;
                break;
            case STATE_HANDSHAKE_PENDING:
                assert this.handshaker != null;
                if (!this.handshaker.activated()) {
                    if (this.serverMode != (!flag) && ProtocolList.isDefault(this.protocols, !flag)) {
                        this.protocols = ProtocolList.getDefault(!flag);
                    }
                    this.serverMode = !flag;
                    this.state = STATE_NEW;
                    createHandshaker();
                    break;
                }
                // fall through: the handshake has already been activated
            default:
                if (debug != null && Debug.isOn(messages[3])) {
                    System.out.println(threadName() + messages[43] + oldState);
                }
                throw new IllegalArgumentException(messages[44]);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized boolean getUseClientMode() {
        return !this.serverMode;
    }

    @Override // javax.net.ssl.SSLSocket
    public String[] getSupportedCipherSuites() {
        // Makes sure the suite list is loaded before the supported set is read.
        CipherSuiteList.ensureLoaded();
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setEnabledCipherSuites(String[] suites) {
        this.cipherSuites = new CipherSuiteList(suites);
        if (this.handshaker != null && !this.handshaker.activated()) {
            if (!this.serverMode && compatMode && this.state != STATE_RENEGOTIATING) {
                this.handshaker.cipherSuites = this.cipherSuites.withSignalingSuite();
            } else {
                this.handshaker.cipherSuites = this.cipherSuites;
            }
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized String[] getEnabledCipherSuites() {
        return this.cipherSuites.withoutSignalingSuite().toStringArray();
    }

    @Override // javax.net.ssl.SSLSocket
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setEnabledProtocols(String[] protocols) {
        this.protocols = new ProtocolList(protocols);
        if (this.handshaker != null && !this.handshaker.activated()) {
            this.handshaker.setEnabledProtocols(this.protocols);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized String[] getEnabledProtocols() {
        return this.protocols.toStringArray();
    }

    @Override // java.net.Socket
    public void setSoTimeout(int timeout) throws SocketException {
        if (debug != null && Debug.isOn(messages[3])) {
            System.out.println(threadName() + messages[9] + timeout + messages[10]);
        }
        if (this.socket == this) {
            super.setSoTimeout(timeout);
        } else {
            this.socket.setSoTimeout(timeout);
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(messages[0]);
        }
        if (this.completionListeners == null) {
            this.completionListeners = new HashMap(4);
        }
        this.completionListeners.put(listener, AccessController.getContext());
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (this.completionListeners == null) {
            throw new IllegalArgumentException(messages[65]);
        }
        if (this.completionListeners.remove(listener) == null) {
            throw new IllegalArgumentException(messages[66]);
        } else if (this.completionListeners.isEmpty()) {
            this.completionListeners = null;
        }
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized SSLParameters getSSLParameters() {
        ExtendedSSLParameters extendedParams = new ExtendedSSLParameters(super.getSSLParameters());
        extendedParams.setEndpointIdentificationAlgorithm(this.endpointAlgorithm);
        extendedParams.setConstraints(this.algorithmConstraints);
        return extendedParams;
    }

    @Override // javax.net.ssl.SSLSocket
    public synchronized void setSSLParameters(SSLParameters parameters) {
        super.setSSLParameters(parameters);
        if (parameters instanceof ExtendedSSLParameters) {
            ExtendedSSLParameters eps = (ExtendedSSLParameters) parameters;
            this.endpointAlgorithm = eps.getEndpointIdentificationAlgorithm();
            this.algorithmConstraints = eps.getConstraints();
            if (this.handshaker != null && !this.handshaker.started()) {
                this.handshaker.setIdentificationAlgorithm(this.endpointAlgorithm);
                this.handshaker.setAlgorithmConstraints(this.algorithmConstraints);
            }
        }
    }

    boolean isCcsReceived() {
        return this.ccsReceived;
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    @Override // java.net.Socket
    public String toString() {
        StringBuffer retval = new StringBuffer(80);
        retval.append(Integer.toHexString(hashCode()));
        retval.append("");
        retval.append(this.session.getCipherSuite());
        retval.append(messages[71]);
        if (this.socket == this) {
            retval.append(super.toString());
        } else {
            retval.append(this.socket.toString());
        }
        retval.append("");
        return retval.toString();
    }

    protected FileDescriptor getFileDescriptor() throws IOException {
        // Always reads this object's own base input stream, not a wrapped socket's, and casts it
        // to FileInputStream to obtain the descriptor.
        return ((FileInputStream) super.getInputStream()).getFD();
    }

    public boolean isRenegotiating() {
        return this.renegotiating;
    }

    void setRenegotiating(boolean r) {
        this.renegotiating = r;
    }

    public byte[] getClientVerifyData() {
        return this.clientVerifyData;
    }

    public byte[] getServerVerifyData() {
        return this.serverVerifyData;
    }

    public void setClientVerifyData(byte[] clientVerifyData) {
        this.clientVerifyData = new byte[clientVerifyData.length];
        System.arraycopy(clientVerifyData, 0, this.clientVerifyData, 0, clientVerifyData.length);
    }

    public void setServerVerifyData(byte[] serverVerifyData) {
        this.serverVerifyData = new byte[serverVerifyData.length];
        System.arraycopy(serverVerifyData, 0, this.serverVerifyData, 0, serverVerifyData.length);
    }

    byte[] getPeerVerifyData() {
        return this.peerVerifyData;
    }

    void setPeerVerifyData(byte[] verifyData) {
        this.peerVerifyData = new byte[verifyData.length];
        System.arraycopy(verifyData, 0, this.peerVerifyData, 0, verifyData.length);
    }

    public int getPeerPort() {
        return getPort();
    }

    /**
     * Each fatal overload hands off to sendAlert, so it throws the stored handshake error.
     */
    public void fatal(byte description, String message) throws IOException {
        sendAlert(description, message);
    }

    public void fatal(byte description, Throwable cause) throws IOException {
        sendAlert(description, cause);
    }

    public void fatal(byte description, String message, Throwable cause) throws IOException {
        sendAlert(description, message, cause);
    }

    public void warning(byte description) {
        sendWarningAlert(description);
    }

    public boolean isSecureRenegotiation() {
        return this.secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secure) {
        this.secureRenegotiation = secure;
    }

    /**
     * The certificate hash is stored in the same field as the peer verify data, so setting one
     * replaces the other.
     */
    public byte[] getCertHash() {
        return getPeerVerifyData();
    }

    public void setCertHash(byte[] hash) {
        setPeerVerifyData(hash);
    }

    public String getEndpointIdentificationAlgorithm() {
        return this.endpointAlgorithm;
    }

    public SessionId getSessionId() {
        return this.sessionId;
    }

    // a failed handshake write: read on until the connection closes, so that the peer's alert is thrown
    void handleWriteFailure(boolean rethrow) throws IOException {
        drainInput(rethrow);
    }

    /**
     * Delivers one HandshakeCompletedEvent to a snapshot of the listener entries on its own
     * thread, so slow listeners do not hold up the connection. Each listener runs under the access
     * context recorded when it was added. An exception from one listener ends the thread, and the
     * listeners after it are not called.
     */
    private static class HandshakeNotifier extends Thread {
        private Set listeners;
        private HandshakeCompletedEvent event;
        private static final String threadName;

        static {
            // The thread name is computed once by XOR-ing each character with a key chosen by its
            // position modulo 5.
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 34;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            threadName = new String(chars).intern();
        }

        HandshakeNotifier(Set listeners, HandshakeCompletedEvent event) {
            super(threadName);
            this.listeners = listeners;
            this.event = event;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            for (Map.Entry entry : (Set<Map.Entry>) this.listeners) {
                final HandshakeCompletedListener l = (HandshakeCompletedListener) entry.getKey();
                AccessControlContext acc = (AccessControlContext) entry.getValue();
                AccessController.doPrivileged(new PrivilegedAction() {
                    @Override // java.security.PrivilegedAction
                    public Object run() {
                        l.handshakeCompleted(HandshakeNotifier.this.event);
                        return null;
                    }
                }, acc);
            }
        }
    }

    static {
        // Fills the message table, then sets debug from the option name in messages[3],
        // useHostName from a boolean property that defaults to false, and compatMode from a system
        // property read inside doPrivileged.
        messages = new String[72];
        messages[0] = decodeString(toDecodedChars(""));
        messages[1] = decodeString(toDecodedChars(""));
        messages[2] = decodeString(toDecodedChars(""));
        messages[3] = decodeString(toDecodedChars(""));
        messages[4] = decodeString(toDecodedChars(""));
        messages[5] = decodeString(toDecodedChars(""));
        messages[6] = decodeString(toDecodedChars(""));
        messages[7] = decodeString(toDecodedChars(""));
        messages[8] = decodeString(toDecodedChars(""));
        messages[9] = decodeString(toDecodedChars(""));
        messages[10] = decodeString(toDecodedChars(""));
        messages[11] = decodeString(toDecodedChars(""));
        messages[12] = decodeString(toDecodedChars(""));
        messages[13] = decodeString(toDecodedChars(""));
        messages[14] = decodeString(toDecodedChars(""));
        messages[15] = decodeString(toDecodedChars(""));
        messages[16] = decodeString(toDecodedChars(""));
        messages[17] = decodeString(toDecodedChars(""));
        messages[18] = decodeString(toDecodedChars(""));
        messages[19] = decodeString(toDecodedChars(""));
        messages[20] = decodeString(toDecodedChars(""));
        messages[21] = decodeString(toDecodedChars(""));
        messages[22] = decodeString(toDecodedChars(""));
        messages[23] = decodeString(toDecodedChars(""));
        messages[24] = decodeString(toDecodedChars(""));
        messages[25] = decodeString(toDecodedChars(""));
        messages[26] = decodeString(toDecodedChars(""));
        messages[27] = decodeString(toDecodedChars(""));
        messages[28] = decodeString(toDecodedChars(""));
        messages[29] = decodeString(toDecodedChars(""));
        messages[30] = decodeString(toDecodedChars(""));
        messages[31] = decodeString(toDecodedChars(""));
        messages[32] = decodeString(toDecodedChars(""));
        messages[33] = decodeString(toDecodedChars(""));
        messages[34] = decodeString(toDecodedChars(""));
        messages[35] = decodeString(toDecodedChars(""));
        messages[36] = decodeString(toDecodedChars(""));
        messages[37] = decodeString(toDecodedChars(""));
        messages[38] = decodeString(toDecodedChars(""));
        messages[39] = decodeString(toDecodedChars(""));
        messages[40] = decodeString(toDecodedChars(""));
        messages[41] = decodeString(toDecodedChars(""));
        messages[42] = decodeString(toDecodedChars(""));
        messages[43] = decodeString(toDecodedChars(""));
        messages[44] = decodeString(toDecodedChars(""));
        messages[45] = decodeString(toDecodedChars(""));
        messages[46] = decodeString(toDecodedChars(""));
        messages[47] = decodeString(toDecodedChars(""));
        messages[48] = decodeString(toDecodedChars(""));
        messages[49] = decodeString(toDecodedChars(""));
        messages[50] = decodeString(toDecodedChars(""));
        messages[51] = decodeString(toDecodedChars(""));
        messages[52] = decodeString(toDecodedChars(""));
        messages[53] = decodeString(toDecodedChars(""));
        messages[54] = decodeString(toDecodedChars(""));
        messages[55] = decodeString(toDecodedChars(""));
        messages[56] = decodeString(toDecodedChars(""));
        messages[57] = decodeString(toDecodedChars(""));
        messages[58] = decodeString(toDecodedChars(""));
        messages[59] = decodeString(toDecodedChars(""));
        messages[60] = decodeString(toDecodedChars(""));
        messages[61] = decodeString(toDecodedChars(""));
        messages[62] = decodeString(toDecodedChars(""));
        messages[63] = decodeString(toDecodedChars(""));
        messages[64] = decodeString(toDecodedChars(""));
        messages[65] = decodeString(toDecodedChars(""));
        messages[66] = decodeString(toDecodedChars(""));
        messages[67] = decodeString(toDecodedChars(""));
        messages[68] = decodeString(toDecodedChars(""));
        messages[69] = decodeString(toDecodedChars(""));
        messages[70] = decodeString(toDecodedChars(""));
        messages[71] = decodeString(toDecodedChars(""));
        debug = Debug.getInstance(messages[3]);
        useHostName = Debug.getBooleanProperty(decodeString(toDecodedChars("")), false);
        if (debug != null && Debug.isOn(messages[40])) {
            if (SSLConfig.splitEnabled) {
                System.out.println(decodeString(toDecodedChars("")));
            } else {
                System.out.println(decodeString(toDecodedChars("")));
            }
        }
        String compatPropName = (String) AccessController.doPrivileged(
                new PrivilegedAction() {
                    private final String propertyName;

                    {
                        char[] chars = "".toCharArray();
                        for (int i = 0; i < chars.length; i++) {
                            int key;
                            switch (i % 5) {
                                case 0:
                                    key = 32;
                                    break;
                                case 1:
                                    key = 19;
                                    break;
                                case 2:
                                    key = 108;
                                    break;
                                case 3:
                                    key = 29;
                                    break;
                                default:
                                    key = 126;
                                    break;
                            }
                            chars[i] = (char) (chars[i] ^ key);
                        }
                        propertyName = new String(chars).intern();
                    }

                    @Override // java.security.PrivilegedAction
                    public Object run() {
                        // An empty computed name reads no property, so compatMode keeps its
                        // default of true.
                        return propertyName.isEmpty() ? null : System.getProperty(propertyName);
                    }
                });
        // compatMode becomes false only when the property is set and matches one particular value,
        // ignoring case; an unset property leaves it true.
        if (compatPropName != null) {
            compatMode = !compatPropName.equalsIgnoreCase(decodeString(toDecodedChars("")));
        } else {
            compatMode = true;
        }
        if (debug != null && Debug.isOn(messages[40])) {
            if (compatMode) {
                System.out.println(decodeString(toDecodedChars("")));
            } else {
                System.out.println(decodeString(toDecodedChars("")));
            }
        }
    }

    // First step of the string table decoding: single characters get a fixed XOR.
    private static char[] toDecodedChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    // Second step of the string table decoding: XOR with a repeating five-value key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning means equal texts share one String instance.
        return new String(chars).intern();
    }
}
