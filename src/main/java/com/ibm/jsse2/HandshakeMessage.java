/*
 * Builds and parses TLS and SSLv3 handshake messages. Each nested message has a constructor that
 * computes its fields for sending, from keys, randoms or the running hash, and another that reads
 * the body from a ByteSource. write() emits the type byte, a 24-bit length taken from
 * messageLength() and then the body from send(), so each messageLength must equal exactly the
 * bytes its send writes. The static helpers encode numbers and vectors, choose and create
 * Signature objects and compute the SSLv3 digest. ServerKeyExchange, CertificateVerify and
 * Finished share these helpers and switch to raw MD5/SHA-1 signing whenever no TLS 1.2 algorithm
 * is set.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message: a type byte, a 24-bit length and the body (RFC 5246 7.4, with the forms of
 * TLS 1.0/1.1 and SSLv3 where they differ). The nested classes are the messages; each is built
 * either to be sent or from the handshake input.
 */
abstract class HandshakeMessage {
    /**
     * The handshake type byte that write() puts first.
     */
    abstract int messageType();

    /* the length of the body */
    abstract int messageLength();

    /* writes the body */
    abstract void send(HandshakeSocketOutputStream out) throws IOException;

    /**
     * Debug output of the message's main fields.
     */
    abstract void print(PrintStream s);

    /**
     * Four header bytes come before the body, so an EmptyMessage is written as its type followed
     * by a zero 24-bit length.
     */
    void write(HandshakeSocketOutputStream out) throws IOException {
        out.writeUint8(messageType());
        out.writeUint24(messageLength());
        send(out);
    }

    /* a number as unsigned big-endian bytes, without a leading zero byte */
    static byte[] toBytes(BigInteger n) {
        // toByteArray is two's complement and adds a zero sign byte when the top bit is set, so
        // 255 becomes {0x00, 0xFF} and is cut to {0xFF}. Zero stays {0} because a one-byte array
        // is kept.
        byte[] b = n.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /* byte strings, each after its two-byte length */
    static byte[] vectors16(byte[]... parts) {
        // For example, a 3-byte part is written as 00 03 followed by its bytes. Each write call
        // keeps only the low 8 bits, so a part must be shorter than 65536 bytes for its length to
        // come out right.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p.length >> 8);
            out.write(p.length);
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /* the TLS 1.2 algorithm of a signature this side makes: the one chosen, else the first this
       runtime has for the key; none before TLS 1.2 */
    static SignatureAlgorithm signingAlgorithm(ProtocolVersion v, SignatureAlgorithm chosen, PrivateKey key)
            throws NoSuchAlgorithmException {
        // Returning null here makes newSignature and the update methods take the pre-TLS 1.2
        // raw-digest path.
        if (v.value < ProtocolVersion.TLS12.value) {
            return null;
        }
        SignatureAlgorithm a = chosen != null ? chosen : SignatureAlgorithm.getPreferableAlgorithm(
                SignatureAlgorithm.getSupportedAlgorithms(null), key.getAlgorithm(), key);
        // Failing here raises the error before anything is signed, rather than sending a message
        // without a usable algorithm.
        if (a == null) {
            throw new NoSuchAlgorithmException("No signature algorithm for a " + key.getAlgorithm() + " key");
        }
        return a;
    }

    /* the TLS 1.2 algorithm, or without one the raw signature that older versions make over
       MD5 and SHA-1 digests (RSA) or a SHA-1 digest (DSA, ECDSA) */
    static Signature newSignature(SignatureAlgorithm alg, Key key) throws GeneralSecurityException {
        if (alg != null) {
            return CryptoUtil.getSignature(alg.getAlgorithmName());
        }
        String k = key.getAlgorithm();
        // Any key algorithm other than RSA or DSA is treated as an EC key. A NONEwith signature
        // signs the given bytes directly, so the caller passes digests it has already computed.
        return CryptoUtil.getSignature(k.equals("RSA") ? "NONEwithRSA" : k.equals("DSA") ? "NONEwithDSA" : "NONEwithECDSA");
    }

    /* what a raw signature covers */
    static byte[] signedDigests(Key key, byte[] md5, byte[] sha) {
        // An RSA signature covers 36 bytes, the 16-byte MD5 digest followed by the 20-byte SHA-1
        // digest. A DSA or ECDSA signature covers only the 20-byte SHA-1 digest.
        return key.getAlgorithm().equals("RSA") ? HandshakeProtocol.concat(md5, sha) : sha;
    }

    /* the SSLv3 digest of the messages so far: hash(master + pad2 + hash(messages + sender + master + pad1)) */
    static byte[] ssl3Digest(MessageDigest md, byte[] sender, byte[] master) {
        // A 16-byte digest means MD5, which takes a 48-byte pad; SHA-1 takes 40. The digest must
        // already hold the handshake messages.
        byte[] pad = new byte[md.getDigestLength() == 16 ? 48 : 40];
        Arrays.fill(pad, (byte) 0x36);
        md.update(sender);
        md.update(master);
        // digest(pad) adds the pad, finishes the inner hash and resets md, so the same object
        // computes the outer hash. The outer hash adds master and then pad2 and finishes with the
        // inner result.
        byte[] inner = md.digest(pad);
        Arrays.fill(pad, (byte) 0x5c);
        md.update(master);
        md.update(pad);
        return md.digest(inner);
    }

    /* reads the TLS 1.2 algorithm of a signature, which must be one of the list if there is one */
    static SignatureAlgorithm readAlgorithm(ByteSource in, Collection<?> allowed) throws IOException {
        // Two bytes are read in order, the hash then the signature. An unknown pair gives null,
        // and the exception message then shows null. A null allowed list accepts any known
        // algorithm.
        SignatureAlgorithm a = SignatureAlgorithm.valueOf(in.getInt8(), in.getInt8());
        if (a == null || allowed != null && !allowed.contains(a)) {
            throw new SSLHandshakeException("Unsupported signature algorithm: " + a);
        }
        return a;
    }

    /* writes a digitally-signed value: the TLS 1.2 algorithm, if any, then the signature */
    static void writeSigned(HandshakeSocketOutputStream out, SignatureAlgorithm alg, byte[] signature)
            throws IOException {
        // Before TLS 1.2 alg is null and only the 2-byte-length signature is written, which
        // matches the messageLength formulas that add 2 bytes for the algorithm only when there is
        // one.
        if (alg != null) {
            out.writeUint8(alg.hash);
            out.writeUint8(alg.signature);
        }
        out.writeVector16(signature);
    }

    /** A message without a body. */
    abstract static class EmptyMessage extends HandshakeMessage {
        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void send(HandshakeSocketOutputStream out) {
        }
    }

    /** HelloRequest. */
    static final class HelloRequest extends EmptyMessage {
        /**
         * Builds the message to send.
         */
        HelloRequest() {
        }

        /**
         * Reads nothing, since the body is empty.
         */
        HelloRequest(ByteSource in) {
        }

        @Override
        int messageType() {
            return 0;
        }

        @Override
        void print(PrintStream s) {
            s.println("*** HelloRequest (empty)");
        }
    }

    /** ClientHello. */
    static final class ClientHello extends HandshakeMessage {
        ProtocolVersion clientVersion;
        HelloRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        /**
         * Only the null method (0) is offered when sending; a received list replaces it.
         */
        private byte[] compressions = {0};
        HelloExtensions extensions = new HelloExtensions();

        /* signature_algorithms (those the connection's constraints permit) goes with TLS 1.2;
           elliptic_curves and ec_point_formats (uncompressed) go with EC suites */
        ClientHello(SecureRandom r, ProtocolVersion version, SessionId sessionId, CipherSuiteList suites,
                Collection<SignatureAlgorithm> signatureAlgorithms) {
            // A null session id becomes an empty one and null suites become an empty list, so
            // messageLength and send can rely on both.
            clientVersion = version;
            random = new HelloRandom(r);
            this.sessionId = sessionId != null ? sessionId : new SessionId(new byte[0]);
            cipherSuites = suites != null ? suites : new CipherSuiteList(new ArrayList<CipherSuite>());
            if (version.value >= ProtocolVersion.TLS12.value) {
                extensions.add(new SignatureAlgorithmsExtension(signatureAlgorithms));
            }
            // The loop stops at the first EC suite, so the two EC extensions are added only once
            // however many EC suites are listed.
            for (CipherSuite s : cipherSuites.collection()) {
                if (s.keyExchange.isEc()) {
                    extensions.add(new CurveUtil());
                    extensions.add(new HelloExtension.Data(ExtensionType.EC_POINT_FORMATS, new byte[] {1, 0}));
                    break;
                }
            }
        }

        ClientHello(ByteSource in, int len) throws IOException {
            clientVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            byte[] ids = in.getBytes16();
            List<CipherSuite> suites = new ArrayList<>();
            // Cipher suite ids are 2 bytes each. Ids this provider does not know are left out of
            // the list, and an odd trailing byte is ignored.
            for (int i = 0; i + 1 < ids.length; i += 2) {
                CipherSuite s = CipherSuite.valueOf(ids[i], ids[i + 1]);
                if (s != null) {
                    suites.add(s);
                }
            }
            cipherSuites = new CipherSuiteList(suites);
            compressions = in.getBytes8();
            boolean nullCompression = false;
            for (byte c : compressions) {
                nullCompression |= c == 0;
            }
            // A hello is rejected unless one offered method is 0, the method this side uses.
            if (!nullCompression) {
                throw new SSLProtocolException("ClientHello offers no null compression");
            }
            // 38 fixed bytes: version 2, random 32, session id length 1, suite list length 2,
            // compression list length 1. For example, a 32-byte session id, 20 suite bytes and one
            // compression method give 38 + 32 + 20 + 1 = 91. Whatever the body has beyond that is
            // read as extensions.
            int used = 38 + sessionId.length() + ids.length + compressions.length;
            if (len > used) {
                extensions = new HelloExtensions(in, len - used);
            }
        }

        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        @Override
        int messageType() {
            return 1;
        }

        @Override
        int messageLength() {
            // Each suite counts 2 bytes, taken from the list as it now is.
            return 38 + sessionId.length() + 2 * cipherSuites.size() + compressions.length + extensions.length();
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            out.writeUint16(clientVersion.value);
            random.write(out);
            out.writeVector8(sessionId.getId());
            out.writeUint16(2 * cipherSuites.size());
            for (CipherSuite s : cipherSuites.collection()) {
                out.writeUint16(s.id);
            }
            out.writeVector8(compressions);
            extensions.write(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ClientHello, " + clientVersion);
            s.println("Session ID: " + sessionId);
            s.println("Cipher Suites: " + cipherSuites);
            extensions.print(s);
            s.println("***");
        }
    }

    /** ServerHello. */
    static final class ServerHelloMessage extends HandshakeMessage {
        ProtocolVersion protocolVersion;
        HelloRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        int compression;
        HelloExtensions extensions = new HelloExtensions();

        ServerHelloMessage() {
        }

        ServerHelloMessage(ByteSource in, int len) throws IOException {
            protocolVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            int id1 = in.getInt8();
            int id2 = in.getInt8();
            // valueOf returns null for an id this provider does not know, and the handshake stops
            // there.
            cipherSuite = CipherSuite.valueOf(id1, id2);
            if (cipherSuite == null) {
                // The two id bytes are joined big-endian, so bytes 0xC0 0x2F are reported as
                // 49199.
                throw new SSLProtocolException("Server selected an unknown cipher suite: " + ((id1 << 8) | id2));
            }
            compression = in.getInt8();
            // 38 fixed bytes: version 2, random 32, session id length 1, suite 2, compression 1.
            // Anything beyond that is extensions.
            int used = 38 + sessionId.length();
            if (len > used) {
                extensions = new HelloExtensions(in, len - used);
            }
        }

        @Override
        int messageType() {
            return 2;
        }

        @Override
        int messageLength() {
            return 38 + sessionId.length() + extensions.length();
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            out.writeUint16(protocolVersion.value);
            random.write(out);
            out.writeVector8(sessionId.getId());
            out.writeUint16(cipherSuite.id);
            out.writeUint8(compression);
            extensions.write(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerHello, " + protocolVersion);
            s.println("Session ID: " + sessionId);
            s.println("Cipher Suite: " + cipherSuite);
            s.println("Compression Method: " + compression);
            extensions.print(s);
            s.println("***");
        }
    }

    /** Certificate: a chain, the sender's own certificate first. */
    static final class CertificateMessage extends HandshakeMessage {
        private final X509Certificate[] chain;
        private final byte[][] encoded;

        CertificateMessage(X509Certificate[] chain) throws IOException {
            this.chain = chain;
            // Each certificate is encoded once here, so messageLength and send reuse the bytes
            // without encoding again.
            encoded = new byte[chain.length][];
            try {
                for (int i = 0; i < chain.length; i++) {
                    encoded[i] = chain[i].getEncoded();
                }
            } catch (CertificateException e) {
                throw new SSLException("Could not encode certificate", e);
            }
        }

        CertificateMessage(ByteSource in) throws IOException {
            List<byte[]> list = new ArrayList<>();
            // The outer 24-bit length bounds the entries; each entry costs its 3-byte length plus
            // its bytes. For example, a total of 1000 with a 998-byte certificate leaves -1 and
            // fails. A total of 0 gives an empty chain.
            for (int left = in.getInt24(); left > 0;) {
                byte[] b = in.getBytes24();
                list.add(b);
                left -= 3 + b.length;
                if (left < 0) {
                    throw new SSLProtocolException("Invalid certificate message length");
                }
            }
            encoded = list.toArray(new byte[0][]);
            chain = new X509Certificate[encoded.length];
            try {
                // Certificates are parsed in the order received, keeping the sender's own
                // certificate first.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < chain.length; i++) {
                    chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded[i]));
                }
            } catch (CertificateException e) {
                throw new SSLException("Could not parse certificate", e);
            }
        }

        X509Certificate[] getCertificates() {
            return chain;
        }

        @Override
        int messageType() {
            return 11;
        }

        @Override
        int messageLength() {
            // The 3 bytes are the outer chain length; each certificate adds its own 3-byte length
            // and its bytes.
            int n = 3;
            for (byte[] b : encoded) {
                n += 3 + b.length;
            }
            return n;
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            // The outer length covers only the entries, so the 3 bytes of the length field itself
            // are taken off.
            out.writeUint24(messageLength() - 3);
            for (byte[] b : encoded) {
                out.writeVector24(b);
            }
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Certificate chain");
            for (int i = 0; i < chain.length; i++) {
                s.println("chain [" + i + "] = " + chain[i].getSubjectX500Principal());
            }
            s.println("***");
        }
    }

    /**
     * ServerKeyExchange: the key exchange parameters, then, unless the exchange is anonymous, a
     * signature over both randoms and the parameters. TLS 1.2 names the signature algorithm
     * before the signature.
     */
    abstract static class ServerKeyExchangeMessage extends HandshakeMessage {
        // the encoded parameters, as sent
        byte[] params;
        /**
         * Null when there is no signature, or when the signature is of the pre-TLS 1.2 kind.
         */
        SignatureAlgorithm sigAlg;
        byte[] signature;

        void sign(PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
                SignatureAlgorithm alg) throws GeneralSecurityException {
            // The algorithm must be set before update, because update chooses between the TLS 1.2
            // and the raw-digest path by it.
            sigAlg = alg;
            Signature s = newSignature(alg, key);
            s.initSign(key, random);
            update(s, key, clientRandom, serverRandom);
            signature = s.sign();
        }

        /* reads the signature; a TLS 1.2 one must use an algorithm of the local list */
        void readSignature(ByteSource in, ProtocolVersion v, Collection<?> localAlgorithms) throws IOException {
            // Older versions put no algorithm bytes before the signature, so sigAlg stays null and
            // verify uses the MD5/SHA-1 path.
            if (v.value >= ProtocolVersion.TLS12.value) {
                sigAlg = readAlgorithm(in, localAlgorithms);
            }
            signature = in.getBytes16();
        }

        boolean verify(PublicKey key, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
            Signature s = newSignature(sigAlg, key);
            s.initVerify(key);
            update(s, key, clientRandom, serverRandom);
            return s.verify(signature);
        }

        private void update(Signature s, Key key, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            // Everything is signed in order: client random, server random, then the parameter
            // bytes exactly as sent or received.
            byte[][] parts = {clientRandom, serverRandom, params};
            if (sigAlg != null) {
                for (byte[] p : parts) {
                    s.update(p);
                }
                return;
            }
            // Without a TLS 1.2 algorithm the signature object is a raw NONEwith one, so the
            // digests are computed here and only they are fed to it.
            MessageDigest md5 = CryptoUtil.getMessageDigest("MD5");
            MessageDigest sha = CryptoUtil.getMessageDigest("SHA-1");
            for (byte[] p : parts) {
                md5.update(p);
                sha.update(p);
            }
            s.update(signedDigests(key, md5.digest(), sha.digest()));
        }

        @Override
        int messageType() {
            return 12;
        }

        @Override
        int messageLength() {
            // For example, 300 bytes of params with a 256-byte signature under TLS 1.2 give 300 +
            // 2 + 256 + 2 = 560, or 558 without the algorithm bytes. An anonymous message is just
            // the params.
            return params.length + (signature == null ? 0 : 2 + signature.length + (sigAlg == null ? 0 : 2));
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            out.write(params, 0, params.length);
            // A null signature means an anonymous exchange, which sends the parameters alone.
            if (signature != null) {
                writeSigned(out, sigAlg, signature);
            }
        }

        void print(PrintStream s, String kind) {
            s.println("*** ServerKeyExchange, " + kind + (signature == null ? ", anonymous"
                    : ", signed" + (sigAlg == null ? "" : " with " + sigAlg)));
        }
    }

    /** ServerKeyExchange of an ephemeral RSA key (export suites, TLS 1.0 and older). */
    static final class RsaKeyExchangeMessage extends ServerKeyExchangeMessage {
        private final PublicKey ephemeralKey;

        RsaKeyExchangeMessage(PublicKey ephemeralKey, PrivateKey key, HelloRandom clientRandom,
                HelloRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            this.ephemeralKey = ephemeralKey;
            RSAPublicKey k = (RSAPublicKey) ephemeralKey;
            // Modulus and exponent are sent as unsigned 2-byte-length vectors, the form the
            // reading constructor takes apart.
            params = vectors16(toBytes(k.getModulus()), toBytes(k.getPublicExponent()));
            // A null algorithm always gives the MD5/SHA-1 signing used by these versions.
            sign(key, clientRandom.randomBytes, serverRandom.randomBytes, random, null);
        }

        /* reads the message; verifySignature checks it against the server's key */
        RsaKeyExchangeMessage(ByteSource in, PublicKey serverKey) throws IOException, GeneralSecurityException {
            byte[] modulus = in.getBytes16();
            byte[] exponent = in.getBytes16();
            // The received bytes are kept as they were, so a later verify hashes exactly what the
            // server signed.
            params = vectors16(modulus, exponent);
            signature = in.getBytes16();
            // BigInteger(1, ...) reads each byte string as an unsigned number.
            ephemeralKey = CryptoUtil.getKeyFactory("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        }

        boolean verifySignature(PublicKey key, HelloRandom clientRandom, HelloRandom serverRandom)
                throws GeneralSecurityException {
            // The signature is checked only when this is called, not while the message is read.
            return verify(key, clientRandom.randomBytes, serverRandom.randomBytes);
        }

        PublicKey getEphemeralKey() {
            return ephemeralKey;
        }

        @Override
        void print(PrintStream s) {
            print(s, "RSA");
        }
    }

    /** ServerKeyExchange of ephemeral or anonymous Diffie-Hellman: p, g and Ys. */
    static final class DhKeyExchangeMessage extends ServerKeyExchangeMessage {
        private final BigInteger modulus;
        private final BigInteger base;
        private final BigInteger serverKey;

        /* the server's, signed */
        DhKeyExchangeMessage(DhKeyAgreement dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, SignatureAlgorithm alg, ProtocolVersion v) throws GeneralSecurityException {
            // The parameters are built first because sign hashes them.
            this(dh, v);
            sign(key, clientRandom, serverRandom, random, signingAlgorithm(v, alg, key));
        }

        /* the server's, anonymous */
        DhKeyExchangeMessage(DhKeyAgreement dh, ProtocolVersion v) {
            modulus = dh.getModulus();
            base = dh.getBase();
            serverKey = dh.getPublicValue();
            // p, g and Ys are encoded as unsigned 2-byte-length vectors, in that order.
            params = vectors16(toBytes(modulus), toBytes(base), toBytes(serverKey));
        }

        /* the client's, anonymous (export suites are not supported, so exportable changes nothing) */
        DhKeyExchangeMessage(ByteSource in, ProtocolVersion v, boolean exportable)
                throws IOException, GeneralSecurityException {
            byte[] p = in.getBytes16();
            byte[] g = in.getBytes16();
            byte[] y = in.getBytes16();
            // The parameters are rebuilt from the raw received bytes, so the signature check
            // covers exactly what was sent.
            params = vectors16(p, g, y);
            modulus = new BigInteger(1, p);
            base = new BigInteger(1, g);
            serverKey = new BigInteger(1, y);
            // The message is rejected here if checkPublicValue throws for the server's value under
            // the received modulus.
            DhKeyAgreement.checkPublicValue(serverKey, modulus);
        }

        /* the client's, signed: the signature is checked against the server's key */
        DhKeyExchangeMessage(ByteSource in, PublicKey signer, byte[] clientRandom, byte[] serverRandom, int len,
                Collection<?> localAlgorithms, ProtocolVersion v, boolean exportable)
                throws IOException, GeneralSecurityException {
            // The parameters are read first, then the signature that follows them.
            this(in, v, exportable);
            readSignature(in, v, localAlgorithms);
            // The expected length is rebuilt from what was read, including the 2 algorithm bytes
            // under TLS 1.2, so a body with extra bytes after the signature is refused before the
            // signature is checked.
            if (messageLength() != len) {
                throw new SSLProtocolException("Invalid DH ServerKeyExchange length");
            }
            if (!verify(signer, clientRandom, serverRandom)) {
                throw new SignatureException("DH ServerKeyExchange signature does not verify");
            }
        }

        BigInteger getModulus() {
            return modulus;
        }

        BigInteger getBase() {
            return base;
        }

        BigInteger getServerDhKey() {
            return serverKey;
        }

        @Override
        void print(PrintStream s) {
            print(s, "DH, " + modulus.bitLength() + "-bit group");
        }
    }

    /** ServerKeyExchange of ephemeral or anonymous ECDH: a named curve and the server's point (RFC 4492 5.4). */
    static final class EcdhKeyExchangeMessage extends ServerKeyExchangeMessage {
        private final ECPublicKey serverKey;

        /* the server's, signed unless the key is null (anonymous) */
        EcdhKeyExchangeMessage(EcdhKeyAgreement ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, SignatureAlgorithm alg, ProtocolVersion v) throws GeneralSecurityException {
            serverKey = ecdh.getEcPublicKey();
            // The curve id and the encoded point go into the layout built by params(), which the
            // signature then covers.
            params = params(CurveUtil.getCurveId(serverKey.getParams()), EcdhKeyAgreement.encodePoint(serverKey));
            // A null key leaves the signature null, which messageLength, send and print treat as
            // anonymous.
            if (key != null) {
                sign(key, clientRandom, serverRandom, random, signingAlgorithm(v, alg, key));
            }
        }

        /* the client's: signed unless the signer is null (anonymous), the signature checked */
        EcdhKeyExchangeMessage(ByteSource in, PublicKey signer, byte[] clientRandom, byte[] serverRandom,
                Collection<?> localAlgorithms, ProtocolVersion v) throws IOException, GeneralSecurityException {
            int curveType = in.getInt8();
            int id = in.getInt16();
            ECParameterSpec spec = CurveUtil.getParameterSpec(id);
            // Only the named-curve form is read, and only with a curve id CurveUtil knows; any
            // other form or id fails before the point is decoded.
            if (curveType != 3 || spec == null) {
                throw new SSLHandshakeException("Unsupported curve in ServerKeyExchange: " + curveType + "/" + id);
            }
            byte[] point = in.getBytes8();
            serverKey = EcdhKeyAgreement.decodePublicKey(point, spec);
            // The parameter bytes are rebuilt from the received id and point, so the signed bytes
            // match the wire.
            params = params(id, point);
            // With no signer nothing more is read, and the message is taken as anonymous.
            if (signer != null) {
                readSignature(in, v, localAlgorithms);
                if (!verify(signer, clientRandom, serverRandom)) {
                    throw new SignatureException("ECDH ServerKeyExchange signature does not verify");
                }
            }
        }

        /* named_curve (3), the curve id, the point */
        private static byte[] params(int curveId, byte[] point) {
            // For example, a 65-byte point gives 4 + 65 = 69 bytes. The point length is stored in
            // one byte, so points must be shorter than 256 bytes.
            byte[] b = new byte[4 + point.length];
            b[0] = 3;
            b[1] = (byte) (curveId >> 8);
            b[2] = (byte) curveId;
            b[3] = (byte) point.length;
            System.arraycopy(point, 0, b, 4, point.length);
            return b;
        }

        ECPublicKey getServerEcKey() {
            return serverKey;
        }

        @Override
        void print(PrintStream s) {
            print(s, "ECDH, curve " + CurveUtil.getCurveId(serverKey.getParams()));
        }
    }

    /** CertificateRequest: certificate types, TLS 1.2 signature algorithms, accepted authorities. */
    static final class CertificateRequestMessage extends HandshakeMessage {
        final byte[] certTypes;
        private final Collection<SignatureAlgorithm> algorithms;
        private final X500Principal[] authorities;
        private final ProtocolVersion version;

        /* RSA, DSS and, where the JCE has a curve, ECDSA certificates go with any key exchange */
        CertificateRequestMessage(X509Certificate[] accepted, CipherSuite.KeyExchangeAlgorithm keyExchange,
                Collection<SignatureAlgorithm> signatureAlgorithms, ProtocolVersion v) {
            // A negative result from selectDefaultCurve(null) means no curve is available, and
            // ECDSA (64) is then left out of the types.
            certTypes = CurveUtil.selectDefaultCurve(null) < 0 ? new byte[] {1, 2} : new byte[] {1, 2, 64};
            // null before TLS 1.2 drops the algorithm vector from messageLength and send. A null
            // list under TLS 1.2 becomes empty, so the vector is still sent, with length 0.
            algorithms = v.value < ProtocolVersion.TLS12.value ? null
                    : signatureAlgorithms != null ? signatureAlgorithms : new ArrayList<SignatureAlgorithm>();
            // With no accepted certificates the list of authorities is empty, and only its 2-byte
            // zero length is sent.
            authorities = new X500Principal[accepted == null ? 0 : accepted.length];
            for (int i = 0; i < authorities.length; i++) {
                authorities[i] = accepted[i].getSubjectX500Principal();
            }
            version = v;
        }

        CertificateRequestMessage(ByteSource in, ProtocolVersion v) throws IOException {
            certTypes = in.getBytes8();
            // Only TLS 1.2 messages carry the algorithm vector between the types and the
            // authorities.
            algorithms = v.value < ProtocolVersion.TLS12.value ? null : SignatureAlgorithm.fromBytes(in.getBytes16());
            List<X500Principal> list = new ArrayList<>();
            // The 2-byte total counts each name's 2-byte length plus its bytes. A name that is not
            // valid DER makes X500Principal throw, which is reported as a protocol error.
            for (int left = in.getInt16(); left > 0;) {
                byte[] name = in.getBytes16();
                left -= 2 + name.length;
                try {
                    list.add(new X500Principal(name));
                } catch (IllegalArgumentException e) {
                    throw new SSLProtocolException("Invalid certificate authority name");
                }
            }
            authorities = list.toArray(new X500Principal[0]);
            version = v;
        }

        X500Principal[] getAuthorities() {
            // The array is cloned so that callers cannot change the message's list.
            return authorities.clone();
        }

        /* the TLS 1.2 algorithms the peer accepts, null before TLS 1.2 */
        Collection<SignatureAlgorithm> getSignatureAlgorithms() {
            return algorithms;
        }

        private int authoritiesLength() {
            int n = 0;
            for (X500Principal p : authorities) {
                // Each name is encoded again on every call, and counts 2 bytes of length plus the
                // encoding.
                n += 2 + p.getEncoded().length;
            }
            return n;
        }

        @Override
        int messageType() {
            return 13;
        }

        @Override
        int messageLength() {
            // For example, types {1, 2, 64}, ten algorithms and no authorities give 1 + 3 + 22 + 2
            // + 0 = 28.
            return 1 + certTypes.length + (algorithms == null ? 0 : 2 + 2 * algorithms.size()) + 2
                    + authoritiesLength();
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            out.writeVector8(certTypes);
            if (algorithms != null) {
                out.writeVector16(SignatureAlgorithm.toBytes(algorithms));
            }
            out.writeUint16(authoritiesLength());
            for (X500Principal p : authorities) {
                out.writeVector16(p.getEncoded());
            }
        }

        @Override
        void print(PrintStream s) {
            s.println("*** CertificateRequest, types " + Arrays.toString(certTypes));
            if (algorithms != null) {
                s.println("Supported Signature Algorithms: " + algorithms);
            }
            for (X500Principal p : authorities) {
                s.println("<" + p + ">");
            }
        }
    }

    /** ServerHelloDone. */
    static final class ServerHelloDoneMessage extends EmptyMessage {
        ServerHelloDoneMessage() {
        }

        ServerHelloDoneMessage(ByteSource in) {
        }

        @Override
        int messageType() {
            return 14;
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerHelloDone");
        }
    }

    /**
     * CertificateVerify: the client's signature over the handshake messages so far. TLS 1.2 signs
     * the messages with the algorithm it names; older versions sign MD5 and SHA-1 digests of them,
     * SSLv3 digests that take the master secret in as well.
     */
    static final class CertificateVerifyMessage extends HandshakeMessage {
        private final ProtocolVersion version;
        private final SignatureAlgorithm sigAlg;
        private final byte[] signature;

        CertificateVerifyMessage(ProtocolVersion v, HandshakeHash hash, PrivateKey key, SecretKey master,
                SecureRandom random, SignatureAlgorithm alg) throws GeneralSecurityException {
            version = v;
            // Under TLS 1.2 the chosen algorithm, or the key's first one, is used; earlier
            // versions get null and the raw-digest form.
            sigAlg = signingAlgorithm(v, alg, key);
            Signature s = newSignature(sigAlg, key);
            s.initSign(key, random);
            // Fresh MD5 and SHA-1 digests and the raw messages all come from the hash; update uses
            // only the ones the version needs.
            update(s, key, hash.getMd5(), hash.getSha(), hash.getBytes(), master);
            signature = s.sign();
        }

        /* reads the message; a TLS 1.2 one must use an algorithm of the list */
        CertificateVerifyMessage(ByteSource in, Collection<?> algorithms, ProtocolVersion v) throws IOException {
            version = v;
            // A TLS 1.2 message has algorithm bytes that must be in the list. Older ones have
            // none, and sigAlg stays null.
            sigAlg = v.value >= ProtocolVersion.TLS12.value ? readAlgorithm(in, algorithms) : null;
            signature = in.getBytes16();
        }

        boolean verify(ProtocolVersion v, HandshakeHash hash, PublicKey key, SecretKey master)
                throws GeneralSecurityException {
            // Passes fresh digests of the running hash to verifyWithDigests.
            return verifyWithDigests(v, hash.getMd5(), hash.getSha(), hash.getBytes(), key, master);
        }

        /* checks the signature against digests of the messages (before TLS 1.2) or the messages */
        boolean verifyWithDigests(ProtocolVersion v, MessageDigest md5, MessageDigest sha, byte[] messages,
                PublicKey key, SecretKey master) throws GeneralSecurityException {
            // A pre-TLS 1.2 verify gets a NONEwith signature, matching the digests that update
            // passes.
            Signature s = newSignature(sigAlg, key);
            s.initVerify(key);
            update(s, key, md5, sha, messages, master);
            return s.verify(signature);
        }

        private void update(Signature s, Key key, MessageDigest md5, MessageDigest sha, byte[] messages,
                SecretKey master) throws SignatureException {
            // Three forms. TLS 1.2 signs the whole messages with the named algorithm. TLS 1.0 and
            // 1.1 finish the given digests. SSLv3 runs ssl3Digest with an empty sender and the
            // master secret.
            if (sigAlg != null) {
                s.update(messages);
            } else if (version.value >= ProtocolVersion.TLS10.value) {
                s.update(signedDigests(key, md5.digest(), sha.digest()));
            } else {
                byte[] m = master.getEncoded();
                s.update(signedDigests(key, ssl3Digest(md5, new byte[0], m), ssl3Digest(sha, new byte[0], m)));
            }
        }

        @Override
        int messageType() {
            return 15;
        }

        @Override
        int messageLength() {
            // The 2 bytes are the signature length; TLS 1.2 adds 2 more for the algorithm.
            return (sigAlg == null ? 2 : 4) + signature.length;
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            writeSigned(out, sigAlg, signature);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** CertificateVerify" + (sigAlg == null ? "" : ", " + sigAlg));
        }
    }

    /**
     * Finished: the verify data of the handshake so far. TLS takes 12 bytes of the PRF over the
     * messages' digests (MD5 and SHA-1 before TLS 1.2, the PRF's hash from TLS 1.2); SSLv3 takes
     * its MD5 and SHA-1 digests with the sender and the master secret. Sender 1 is the client,
     * 2 the server.
     */
    static final class FinishedMessage extends HandshakeMessage {
        private final ProtocolVersion version;
        private final CipherSuite suite;
        private final byte[] verifyData;

        FinishedMessage(ProtocolVersion v, HandshakeHash hash, int sender, SecretKey master, CipherSuite suite) {
            version = v;
            this.suite = suite;
            // The verify data is computed once, when the message is built for sending.
            verifyData = compute(hash, sender, master);
        }

        FinishedMessage(ProtocolVersion v, ByteSource in, CipherSuite suite) throws IOException {
            version = v;
            this.suite = suite;
            // TLS verify data is 12 bytes. SSLv3 takes 36, a 16-byte MD5 digest followed by a
            // 20-byte SHA-1 digest.
            verifyData = new byte[v.value >= ProtocolVersion.TLS10.value ? 12 : 36];
            in.read(verifyData);
        }

        private byte[] compute(HandshakeHash hash, int sender, SecretKey master) {
            byte[] secret = master.getEncoded();
            if (version.value < ProtocolVersion.TLS10.value) {
                // The SSLv3 sender bytes are ASCII CLNT or SRVR, followed by the master secret
                // inside ssl3Digest.
                byte[] s = (sender == 1 ? "CLNT" : "SRVR").getBytes(StandardCharsets.US_ASCII);
                return HandshakeProtocol.concat(ssl3Digest(hash.getMd5(), s, secret), ssl3Digest(hash.getSha(), s, secret));
            }
            // TLS 1.2 seeds the PRF with the hash set by setFinishedAlg, SHA-256 when none is set.
            // Earlier versions use the 36-byte MD5 and SHA-1 digests joined together.
            byte[] seed = version.value >= ProtocolVersion.TLS12.value ? hash.getFinishedHash()
                    : HandshakeProtocol.concat(hash.getMd5().digest(), hash.getSha().digest());
            // The label picks the side, and the PRF output is always cut to 12 bytes.
            return HandshakeProtocol.prf(version, suite.prf, secret, sender == 1 ? "client finished" : "server finished",
                    seed, 12);
        }

        byte[] getVerifyData() {
            // A copy is returned, so callers cannot change the bytes sent or checked.
            return verifyData.clone();
        }

        /* whether the verify data is the sender's over the messages so far */
        boolean verify(HandshakeHash hash, int sender, SecretKey master) {
            // A null master secret fails at once. Otherwise the data is computed again from the
            // hash and compared with MessageDigest.isEqual.
            return master != null && MessageDigest.isEqual(compute(hash, sender, master), verifyData);
        }

        @Override
        int messageType() {
            return 20;
        }

        @Override
        int messageLength() {
            return verifyData.length;
        }

        @Override
        void send(HandshakeSocketOutputStream out) throws IOException {
            out.write(verifyData, 0, verifyData.length);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Finished, " + version);
        }
    }
}
