/*
 * Runs the shared part of a TLS/SSL handshake for either side: it frames incoming handshake
 * messages, keeps the running handshake hash, derives the master secret and connection keys, and
 * sends ChangeCipherSpec and Finished. activate must run first, because it builds the hash, the
 * input source and the output stream that kickstart, processRecord and sendChangeCipherSpec use.
 * Subclasses supply message handling through processMessage and advanceHandshake. When the
 * connection is an SSLEngineImpl, slow steps are queued as delegated tasks. Their runnables resume
 * the handshake through advance, and any failure is parked in taskFailure until the next
 * processRecord rethrows it.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * The base of both handshakers: the message loop over the handshake input, the handshake hash,
 * the PRF and key derivation, ChangeCipherSpec and Finished, and the delegated tasks of an engine.
 */
abstract class HandshakeProtocol {
    /**
     * Checked for null before each print, and printing also needs the "handshake" option to be on.
     */
    static final Debug debug = Debug.getInstance("handshake");

    // compare the peer's certificate across renegotiations
    static boolean certHashCheck = false;

    /**
     * Either an SSLSocketImpl or an SSLEngineImpl; the casts in activate, setVersion and
     * sendChangeCipherSpec assume it is one of the two.
     */
    final ConnectionContext conn;
    final ContextConfig sslContext;
    final boolean isClient;
    // an engine hands long work out as delegated tasks, a socket does it in line
    final boolean delegatedTasks;

    /**
     * Replaceable before activate; activate takes the version bounds from it and fails if it is
     * empty.
     */
    ProtocolList enabledProtocols;
    ProtocolVersion protocolVersion;
    CipherSuiteList cipherSuites;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchangeAlgorithm keyExchange;
    SSLSessionImpl session;
    boolean resumingSession;
    boolean enableNewSession = true;
    HelloRandom clientRandom;
    HelloRandom serverRandom;

    ByteSource input;
    HandshakeSocketOutputStream output;
    HandshakeHash handshakeDigest;

    // the last handshake message type read or written
    int state = -1;
    // where an engine's handshake stands between delegated tasks
    int asyncState = -1;
    // every task put, with its key and in order: tasks put under one key share an entry of the map
    private final List<Object[]> taskQueue = new CopyOnWriteArrayList<>();
    /**
     * put also appends the key and task to taskQueue, so a second task under the same key replaces
     * the map entry but both stay queued and are still run and checked.
     */
    final HashMap tasks = new HashMap() {
        @Override
        public Object put(Object key, Object task) {
            taskQueue.add(new Object[] {key, task});
            return super.put(key, task);
        }
    };
    /**
     * Written by a task runnable under the conn lock, then consumed and cleared by
     * checkTaskThrown.
     */
    private IOException taskFailure;

    boolean invalidated;
    private boolean activated;
    private boolean started;

    AlgorithmConstraints algorithmConstraints;
    String identificationAlgorithm;
    Collection supportedSigAlgs;
    private Collection peerSupportedSignAlgs;

    // renegotiation policies: 0 allows legacy peers and refuses insecure renegotiation
    int renegotiationState;
    int renegotiationMode;
    int renegotiationInfoPolicy;
    int renegotiationPolicy;
    boolean rejectClientCertChange;

    /**
     * Filled by calculateConnectionKeys; a key is null when its length for the suite is zero.
     */
    private SecretKey clientMacKey;
    private SecretKey serverMacKey;
    private SecretKey clientWriteKey;
    private SecretKey serverWriteKey;
    private IvParameterSpec clientWriteIv;
    private IvParameterSpec serverWriteIv;

    /**
     * needCertVerify is not stored here; protocolVersion starts at the highest enabled version
     * until activate or setVersion changes it.
     */
    HandshakeProtocol(ConnectionContext conn, ContextConfig sslContext, ProtocolList enabledProtocols,
            boolean needCertVerify, boolean isClient) {
        this.conn = conn;
        this.sslContext = sslContext;
        this.enabledProtocols = enabledProtocols;
        this.isClient = isClient;
        // Only an engine queues work as delegated tasks; a socket does everything on the calling
        // thread, so advance does nothing for it.
        this.delegatedTasks = conn instanceof SSLEngineImpl;
        this.protocolVersion = enabledProtocols.max;
    }

    abstract void processMessage(byte type, int length) throws IOException;

    /* the first message of a handshake this side starts: ClientHello or HelloRequest */
    abstract HandshakeMessage createHandshakeMessage() throws SSLException;

    abstract void processAlert(byte description) throws SSLProtocolException;

    abstract ProtoSSLEngineResult.Status advanceHandshake() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    void setEnabledProtocols(ProtocolList protocols) {
        enabledProtocols = protocols;
    }

    void setEnableSessionCreation(boolean enable) {
        enableNewSession = enable;
    }

    void setIdentificationAlgorithm(String algorithm) {
        identificationAlgorithm = algorithm;
    }

    void setAlgorithmConstraints(AlgorithmConstraints constraints) {
        algorithmConstraints = constraints;
    }

    boolean activated() {
        return activated;
    }

    boolean started() {
        return started;
    }

    boolean isDone() {
        // For an engine, state 20 alone is not enough: asyncState must also have reached 20, or
        // never have been used (-1).
        return state == 20 && (!delegatedTasks || asyncState == 20 || asyncState == -1);
    }

    SSLSessionImpl getSession() {
        return session;
    }

    /* prepares the handshake streams; helloVersion is the record version of a renegotiation */
    void activate(ProtocolVersion helloVersion) throws IOException {
        // Both checks run before any stream is built, so a failed activation leaves activated
        // false.
        if (enabledProtocols.collection().isEmpty()) {
            throw new SSLHandshakeException("No appropriate protocol");
        }
        if (getActiveCipherSuites().size() == 0) {
            throw new SSLHandshakeException("No appropriate cipher suite");
        }
        protocolVersion = enabledProtocols.max;
        // A first handshake writes its records with the lowest enabled version and the handshake
        // fragments with the highest; a renegotiation passes helloVersion, which is used for both.
        ProtocolVersion recordVersion = helloVersion != null ? helloVersion : enabledProtocols.min;
        // every record of a renegotiation carries the connection's version
        ProtocolVersion fragmentVersion = helloVersion != null ? helloVersion : protocolVersion;
        // A fresh hash per handshake; input is built on it, so each message read is hashed as
        // processRecord consumes it.
        handshakeDigest = new HandshakeHash();
        handshakeDigest.setVersion(protocolVersion);
        input = new ByteSource(handshakeDigest);
        if (conn instanceof SSLSocketImpl) {
            output = new HandshakeSocketOutputStream(fragmentVersion, recordVersion, handshakeDigest, (SSLSocketImpl) conn);
        } else {
            output = new HandshakeSocketOutputStream(fragmentVersion, recordVersion, handshakeDigest, (SSLEngineImpl) conn);
        }
        supportedSigAlgs = SignatureAlgorithm.getSupportedAlgorithms(algorithmConstraints);
        activated = true;
    }

    /* sends the first message of a handshake this side starts */
    void kickstart() throws IOException {
        // Any state at or above 0 means a handshake is already under way, so a repeated call sends
        // nothing.
        if (state >= 0) {
            return;
        }
        HandshakeMessage m = createHandshakeMessage();
        if (debug != null && Debug.isOn("handshake")) {
            m.print(System.out);
        }
        started = true;
        m.write(output);
        output.flush();
        if (isClient) {
            state = 1;
        } else {
            // A server's opening message must not count toward the hash of the handshake it asks
            // for, so the digest is cleared after sending it.
            handshakeDigest.reset();
        }
    }

    /* reads the handshake messages of a record, as many as are complete */
    void processRecord(InputRecord r, boolean expectingFinished) throws IOException {
        // A failure from a delegated task surfaces here, before any new input is taken.
        checkTaskThrown();
        started = true;
        input.incomingRecord(r);
        while (input.available() >= 4) {
            // The 4-byte header is one type byte and a 24-bit length. If the body has not fully
            // arrived, reset rewinds to before the header so the next record can complete it.
            input.mark(4);
            byte type = (byte) input.getInt8();
            int length = input.getInt24();
            if (input.available() < length) {
                input.reset();
                return;
            }
            // Once the caller says Finished is due, only the first message of the record is
            // checked, because expectingFinished is cleared after it.
            if (expectingFinished && type != 20) {
                conn.fatal((byte) 10, "Expected Finished, got handshake message " + type);
            }
            int before = input.available();
            processMessage(type, length);
            // Bytes that processMessage did not read are skipped, so the next header lines up. For
            // example, length 10 with 6 bytes read leaves 4 to skip.
            int left = length - (before - input.available());
            if (left > 0) {
                input.skip(left);
            }
            // Messages of type 0 are left out of the handshake hash; every other message is added
            // once it has been fully consumed.
            if (type == 0) {
                input.skipHash();
            } else {
                input.digestNow();
            }
            expectingFinished = false;
        }
        // Lets an engine write any flight these messages made ready.
        advance();
    }

    /* a warning alert during the handshake */
    void handshakeAlert(byte description) throws SSLProtocolException {
        processAlert(description);
    }

    boolean canAcceptChangeCipherSpec() {
        if (isClient) {
            return state == 19;
        }
        // A client accepts ChangeCipherSpec only after sending its Finished. A resuming server
        // accepts it at state 1; otherwise the server accepts it after message 16 or 17.
        return resumingSession ? state == 1 : (state == 16 || state == 17);
    }

    boolean hasPendingInput() {
        return input != null && input.available() > 0;
    }

    void setVersion(ProtocolVersion version) {
        protocolVersion = version;
        // Propagates the negotiated version to the output records, the handshake hash and the
        // connection, so all three agree.
        output.buffer.setVersion(version);
        handshakeDigest.setVersion(version);
        if (conn instanceof SSLSocketImpl) {
            ((SSLSocketImpl) conn).setProtocolVersion(version);
        } else {
            ((SSLEngineImpl) conn).setProtocolVersion(version);
        }
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
        // From TLS 1.2 the Finished hash follows the suite's PRF hash; earlier versions keep the
        // digest's default.
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            handshakeDigest.setFinishedAlg(suite.prf.getHashAlgorithm());
        }
    }

    /* the enabled suites that the enabled protocols can run, the signalling suite kept */
    CipherSuiteList getActiveCipherSuites() {
        List<CipherSuite> active = new ArrayList<>();
        for (CipherSuite s : cipherSuites.collection()) {
            // The signalling suite is always kept. Other suites must be available and their
            // version range must overlap the enabled range: a suite for TLS 1.0 through 1.2 stays
            // when TLS 1.1 through 1.3 is enabled, but not when only TLS 1.3 is.
            if (s == CipherSuite.RENEGOTIATION_SCSV || (s.isAvailable()
                    && s.minVersion <= enabledProtocols.max.value && s.maxVersion >= enabledProtocols.min.value)) {
                active.add(s);
            }
        }
        return new CipherSuiteList(active);
    }

    boolean isNegotiable(CipherSuite suite) {
        return isSupported(suite, protocolVersion);
    }

    boolean isSupported(CipherSuite suite, ProtocolVersion version) {
        // Unlike getActiveCipherSuites, this checks a single version and never accepts the
        // signalling suite.
        return suite != null && suite != CipherSuite.RENEGOTIATION_SCSV && cipherSuites.contains(suite)
                && suite.isAvailable() && suite.supports(version);
    }

    boolean isProtocolNegotiable(ProtocolVersion version) {
        return enabledProtocols.contains(version);
    }

    Collection getLocalSignatureAlgorithms() {
        return supportedSigAlgs;
    }

    void setPeerSignatureAlgorithms(Collection algorithms) {
        peerSupportedSignAlgs = algorithms;
    }

    Collection getPeerSupportedSignAlgs() {
        return peerSupportedSignAlgs;
    }

    /* checks the renegotiation_info of a renegotiation's hello against the last verify data */
    void verifyRenegotiationInfo(HandshakeMessage hello) throws IOException {
        HelloExtensions extensions = hello instanceof HandshakeMessage.ClientHello
                ? ((HandshakeMessage.ClientHello) hello).extensions
                : ((HandshakeMessage.ServerHelloMessage) hello).extensions;
        RenegotiationInfoExtension info = (RenegotiationInfoExtension) extensions.get(ExtensionType.RENEGOTIATION_INFO);
        // A server expects only the client's last verify data; a client expects client then server
        // verify data joined.
        byte[] expected = conn.getClientVerifyData();
        if (isClient) {
            expected = concat(expected, conn.getServerVerifyData());
        }
        // A missing extension or missing data counts as a mismatch. MessageDigest.isEqual compares
        // the bytes without stopping at the first difference.
        byte[] got = info == null || info.data == null ? new byte[0] : info.data;
        if (info == null || !MessageDigest.isEqual(got, expected)) {
            conn.fatal((byte) 40, "Incorrect renegotiation indication");
        }
    }

    void throwSSLException(String message, GeneralSecurityException cause) throws SSLException {
        throw (SSLException) new SSLException(message).initCause(cause);
    }

    String getStateName(int s) {
        switch (s) {
        case -1: return "start";
        case 2: return "server hello";
        case 3: return "server flight";
        case 11: return "certificate";
        case 12: return "key exchange";
        case 14: return "hello done";
        case 15: return "client key exchange";
        case 16: return "client flight";
        case 18: return "change cipher spec";
        case 19: return "finished sent";
        case 20: return "done";
        default: return "state " + s;
        }
    }

    /* sends ChangeCipherSpec and then the Finished message with the new keys */
    void sendChangeCipherSpec(HandshakeMessage.FinishedMessage finished, boolean lastMessage) throws IOException {
        // Pending handshake bytes go out first, under the old write state, before the one-byte
        // ChangeCipherSpec record.
        output.flush();
        if (conn instanceof SSLSocketImpl) {
            SSLSocketImpl socket = (SSLSocketImpl) conn;
            OutputRecord r = new OutputRecord((byte) 20);
            r.setVersion(protocolVersion);
            r.write(1);
            output.sendRecord(r);
            // The output cipher switches right after the ChangeCipherSpec record, so the Finished
            // written below is protected by the new keys.
            socket.changeOutputCipher();
        } else {
            SSLEngineImpl engine = (SSLEngineImpl) conn;
            EngineOutputRecord r = new EngineOutputRecord((byte) 20, engine);
            r.setVersion(protocolVersion);
            r.write(1);
            engine.flushOutbound(r);
            engine.updateWriteState();
        }
        if (debug != null && Debug.isOn("handshake")) {
            finished.print(System.out);
        }
        // Only an engine sending the handshake's last message calls flushSecure before Finished is
        // written.
        if (lastMessage && !(conn instanceof SSLSocketImpl)) {
            output.flushSecure();
        }
        finished.write(output);
        output.flush();
    }

    /* derives the master secret from the premaster secret, then the connection keys */
    void calculateKeys(SecretKey preMaster, ProtocolVersion clientVersion) {
        // The master secret is seeded client random then server random; key expansion below uses
        // the reverse order.
        byte[] seed = concat(clientRandom.randomBytes, serverRandom.randomBytes);
        byte[] master;
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            // The master secret is always 48 bytes, from the PRF for TLS 1.0 and later, or from
            // SSLv3 expansion otherwise.
            master = prf(protocolVersion, cipherSuite.prf, preMaster.getEncoded(), "master secret", seed, 48);
        } else {
            master = ssl3Expand(preMaster.getEncoded(), seed, 48);
        }
        SecretKey masterKey = new SecretKeySpec(master, "TlsMasterSecret");
        session.setMasterSecret(masterKey);
        calculateConnectionKeys(masterKey);
    }

    /* derives the MAC keys, cipher keys and IVs of both directions from the master secret */
    void calculateConnectionKeys(SecretKey master) {
        CipherSuite.BulkCipher bulk = cipherSuite.cipher;
        int macLen = cipherSuite.macAlg.size;
        int keyLen = bulk.keySize;
        // From TLS 1.1, CBC suites carry the IV in each record, so no IV bytes are derived.
        boolean explicit = protocolVersion.value >= ProtocolVersion.TLS11.value && bulk.isCbc;
        int ivLen = explicit ? 0 : bulk.fixedIvSize;
        // Each direction takes a MAC key, a cipher key and an IV. For example, with a MAC length
        // of 20, a key of 16 and an IV of 16, total is 104.
        int total = 2 * (macLen + keyLen + ivLen);
        byte[] seed = concat(serverRandom.randomBytes, clientRandom.randomBytes);
        byte[] block = protocolVersion.value >= ProtocolVersion.TLS10.value
                ? prf(protocolVersion, cipherSuite.prf, master.getEncoded(), "key expansion", seed, total)
                : ssl3Expand(master.getEncoded(), seed, total);
        int off = 0;
        String macName = cipherSuite.macAlg.hmac == null ? "NULL" : cipherSuite.macAlg.hmac;
        // The block is cut as client MAC, server MAC, client key, server key, client IV, server
        // IV. In the 20/16/16 example the offsets are 0, 20, 40, 56, 72 and 88.
        clientMacKey = macLen == 0 ? null : new SecretKeySpec(block, off, macLen, macName);
        serverMacKey = macLen == 0 ? null : new SecretKeySpec(block, off + macLen, macLen, macName);
        off += 2 * macLen;
        clientWriteKey = keyLen == 0 ? null : new SecretKeySpec(block, off, keyLen, bulk.algorithm);
        serverWriteKey = keyLen == 0 ? null : new SecretKeySpec(block, off + keyLen, keyLen, bulk.algorithm);
        off += 2 * keyLen;
        clientWriteIv = ivLen == 0 ? null : new IvParameterSpec(block, off, ivLen);
        serverWriteIv = ivLen == 0 ? null : new IvParameterSpec(block, off + ivLen, ivLen);
    }

    RecordCipher newReadCipher() throws GeneralSecurityException {
        // Each side reads with the peer's write key and IV and writes with its own.
        return isClient ? newCipher(serverWriteKey, serverWriteIv, false) : newCipher(clientWriteKey, clientWriteIv, false);
    }

    RecordCipher newWriteCipher() throws GeneralSecurityException {
        return isClient ? newCipher(clientWriteKey, clientWriteIv, true) : newCipher(serverWriteKey, serverWriteIv, true);
    }

    private RecordCipher newCipher(SecretKey key, IvParameterSpec iv, boolean encrypt) throws GeneralSecurityException {
        return RecordCipher.create(protocolVersion, cipherSuite.cipher, key, iv, sslContext.getSecureRandom(), encrypt);
    }

    CipherState newReadMac() throws GeneralSecurityException {
        return new CipherState(cipherSuite.macAlg, protocolVersion, isClient ? serverMacKey : clientMacKey);
    }

    CipherState newWriteMac() throws GeneralSecurityException {
        return new CipherState(cipherSuite.macAlg, protocolVersion, isClient ? clientMacKey : serverMacKey);
    }

    /* the TLS PRF: P_MD5 xor P_SHA1 up to TLS 1.1, P_hash of the suite's hash from TLS 1.2 */
    static byte[] prf(ProtocolVersion version, CipherSuite.PRF prf, byte[] secret, String label, byte[] seed,
            int length) {
        // The ASCII label is put in front of the seed, for example "master secret" followed by the
        // two randoms.
        byte[] labelSeed = concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
        try {
            if (version.value >= ProtocolVersion.TLS12.value) {
                // The HMAC name comes from the hash name with hyphens dropped, so "SHA-256"
                // becomes "HmacSHA256".
                return pHash("Hmac" + prf.getHashAlgorithm().replace("-", ""), secret, labelSeed, length);
            }
            // The secret is split into two halves that share the middle byte when its length is
            // odd: 48 bytes gives two halves of 24, and 47 bytes gives two halves of 24 that
            // overlap by one byte.
            int half = (secret.length + 1) / 2;
            byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
            byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
                    labelSeed, length);
            for (int i = 0; i < length; i++) {
                md5[i] ^= sha[i];
            }
            return md5;
        } catch (GeneralSecurityException e) {
            // A missing HMAC is turned into an unchecked exception, so callers of prf declare
            // nothing.
            throw new IllegalStateException("PRF not available", e);
        }
    }

    private static byte[] pHash(String hmac, byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
        Mac mac = CryptoUtil.getMac(hmac);
        mac.init(new SecretKeySpec(secret, hmac));
        byte[] out = new byte[length];
        // A starts as the seed; each round computes A(i) = HMAC(A(i-1)) and then outputs HMAC(A(i)
        // + seed).
        byte[] a = seed;
        for (int off = 0; off < length;) {
            a = mac.doFinal(a);
            // doFinal leaves the Mac ready again, so update(a) followed by doFinal(seed) hashes
            // A(i) and the seed together.
            mac.update(a);
            byte[] chunk = mac.doFinal(seed);
            // The last chunk is cut to fit: 48 bytes from a 32-byte HMAC takes 32 bytes and then
            // 16.
            int n = Math.min(chunk.length, length - off);
            System.arraycopy(chunk, 0, out, off, n);
            off += n;
        }
        return out;
    }

    /* SSLv3 key expansion: MD5(secret + SHA("A" + secret + seed)) + MD5(secret + SHA("BB" + ...)) ... */
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int length) {
        MessageDigest md5 = CryptoUtil.getMessageDigest("MD5");
        MessageDigest sha = CryptoUtil.getMessageDigest("SHA-1");
        byte[] out = new byte[length];
        // Each round adds one 16-byte MD5 output, salted with 'A', then "BB", then "CCC" and so
        // on. For 48 bytes it takes three rounds.
        for (int i = 0, off = 0; off < length; i++, off += 16) {
            byte[] salt = new byte[i + 1];
            Arrays.fill(salt, (byte) ('A' + i));
            sha.update(salt);
            sha.update(secret);
            sha.update(seed);
            md5.update(secret);
            // Both digests reset after digest(), so each round starts clean.
            byte[] chunk = md5.digest(sha.digest());
            System.arraycopy(chunk, 0, out, off, Math.min(16, length - off));
        }
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf gives room for both arrays and keeps a; b is then copied in after it.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /* the next delegated task that has not run, or null */
    AsyncTask getDelegatedTask() {
        // Tasks are found in the order they were put. A task in state 0 has not run yet.
        for (Object[] t : taskQueue) {
            if (((AsyncTask) t[1]).getState() == 0) {
                return (AsyncTask) t[1];
            }
        }
        return null;
    }

    /* every task put under the key has run */
    boolean isTaskComplete(String key) {
        // Only state 1 counts as run, so a failed task keeps this false. A key that no task was
        // put under gives true.
        for (Object[] t : taskQueue) {
            if (t[0].equals(key) && ((AsyncTask) t[1]).getState() != 1) {
                return false;
            }
        }
        return true;
    }

    boolean hasTask() {
        return getDelegatedTask() != null;
    }

    /* hands a task to the engine's caller; once it has run, the handshake goes on */
    Runnable getTask() {
        // Returns null when no task waits, so a caller can loop until it gets null.
        final AsyncTask task = getDelegatedTask();
        if (task == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                // The task itself runs outside the lock; only the follow-up work below holds conn.
                task.run();
                synchronized (conn) {
                    try {
                        // State 2 marks a failed task; its error is kept for checkTaskThrown
                        // rather than thrown on the caller's thread.
                        if (task.getState() == 2) {
                            taskFailure = task.taskError;
                        } else {
                            advance();
                        }
                    } catch (IOException e) {
                        // A failure while advancing the handshake is also kept, so the runnable
                        // never throws.
                        taskFailure = e;
                    }
                }
            }
        };
    }

    /* an engine's handshake goes on while no task waits: the handshaker writes what it can */
    void advance() throws IOException {
        // The loop body is empty: advanceHandshake is called in the condition. It repeats while no
        // task waits and the handshaker still needs to write, and stops at the first other status.
        while (delegatedTasks && !hasTask() && getHandshakeStatus() == ProtoSSLEngineResult.Status.HS_NEED_WRAP
                && advanceHandshake() == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
        }
    }

    void checkTaskThrown() throws SSLException {
        // The failure is cleared before it is thrown, so it is reported once. A non-SSL failure is
        // wrapped with its cause.
        if (taskFailure != null) {
            IOException e = taskFailure;
            taskFailure = null;
            if (e instanceof SSLException) {
                throw (SSLException) e;
            }
            throw (SSLException) new SSLException("Delegated task failed").initCause(e);
        }
    }

    /* derives the connection keys of a resumed session as a delegated task */
    class ServerFlightTask extends AsyncTask {
        private final SecretKey masterSecret;

        ServerFlightTask(SecretKey masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // Derives keys only when taskState is 0 and then marks it 1, so running the task again
            // does nothing.
            if (taskState == 0) {
                calculateConnectionKeys(masterSecret);
                taskState = 1;
            }
        }
    }
}
