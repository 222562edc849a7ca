/*
 * Drives the client side of a TLS/SSL handshake: it builds the ClientHello, handles the server's
 * messages one at a time, and sends the client Certificate, ClientKeyExchange, CertificateVerify
 * and Finished messages. processMessage accepts server messages only in increasing type order and
 * passes each to a handler that fills shared fields such as the server key, the DH or ECDH
 * agreement and the certificate request. In blocking mode handleServerHelloDone sends the whole
 * client flight at once. With delegated tasks the slow steps are queued as inner AsyncTask
 * objects, and advanceHandshake sends the flight step by step, guided by asyncState.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class ClientHandshaker extends HandshakeProtocol {
	/**
	 * Message texts used throughout the class, looked up by fixed index; the array has 89 slots
	 * and is filled once when the class loads.
	 */
	private static final String[] strings;
	static {
		String[] s = new String[89];
		for (int index = 0; index < s.length; index++) {
			s[index] = decryptString(decryptChars(""));
		}
		strings = s;
	}

	/**
	 * Read once at class load from a boolean debug property, defaulting to false.
	 */
	private static final boolean debugEnabled = Debug
			.getBooleanProperty(decryptString(decryptChars("")), false);

	/**
	 * Computed once per class load by getPeerCerts; when false, a renegotiating handshake copies
	 * the peer certificates from the cached session in createHandshakeMessage.
	 */
	private static boolean peerCertsCached = getPeerCerts();

	/**
	 * Public key of the leaf certificate the server sent. It verifies the ServerKeyExchange
	 * signature, is the RSA encryption key when no ephemeral key arrives, and is the peer key for
	 * static ECDH.
	 */
	private PublicKey serverPublicKey;

	// server RSA ephemeral key or server ECDHE public key
	private PublicKey ephemeralPublicKey;

	/**
	 * Server DH public value from ServerKeyExchange, combined with the private value in
	 * dhAgreement to form the premaster secret.
	 */
	private BigInteger serverDhPublic;
	/**
	 * Client DH key pair, created in handleDhServerKeyExchange or, with delegated tasks, by
	 * DhKeyGenerator; it must exist before the DH ClientKeyExchange is built.
	 */
	private DhKeyAgreement dhAgreement;

	/**
	 * Client EC key pair for ECDHE or static ECDH, always created on the curve of the server's EC
	 * key, either directly or by EcdhKeyGenerator.
	 */
	private EcdhKeyAgreement ecdhAgreement;
	private CurveUtil curveInfo;

	protected int handshakeStep = -1;

	/**
	 * Non-null only when the server sent a CertificateRequest; its presence makes the client send
	 * a Certificate message, which may be empty.
	 */
	private HandshakeMessage.CertificateRequestMessage certificateRequest;
	/**
	 * Set only when a delegated certificate selection task was queued; advanceHandshake reads the
	 * chosen chain and private key from it.
	 */
	private ClientCertificateSelector certificateSelector;

	// true if ServerKeyExchange seen
	private boolean serverKeyExchangeSeen;

	/**
	 * Version put in the ClientHello, which can differ from the negotiated version;
	 * RsaClientKeyExchange receives both.
	 */
	private ProtocolVersion clientVersion;

	private X509Certificate[] peerCertificates = null;
	/**
	 * True when this handshake renegotiates an existing connection. It switches the
	 * certificate-digest check from recording to comparing and selects the renegotiation_info
	 * branch taken in serverHello.
	 */
	private boolean renegotiating = false;
	/**
	 * Extensions of the last ClientHello built, kept so checkSignatureAlgorithms can compare the
	 * server's certificates with the signature algorithms offered.
	 */
	private HelloExtensions requestExtensions;

	/**
	 * Connection, configuration and protocol list go to HandshakeProtocol; the renegotiating flag
	 * is stored for the certificate-digest and renegotiation_info checks.
	 */
	ClientHandshaker(ConnectionContext connContext,
			ContextConfig contextConfig, ProtocolList protocols,
			ProtocolVersion maxVersion, boolean initialHandshake,
			boolean renegotiating) {
		super(connContext, contextConfig, protocols, true, true);

		this.renegotiating = renegotiating;
	}

	/**
	 * Handles one server handshake message by its TLS type number (0 HelloRequest, 2 ServerHello,
	 * 11 Certificate, 12 ServerKeyExchange, 13 CertificateRequest, 14 ServerHelloDone, 20
	 * Finished), then raises state to that type.
	 */
	@Override
	void processMessage( final byte message_type, final int message_len ) throws IOException {
	    // Messages must arrive in strictly increasing type order. With state 12 after a
	    // ServerKeyExchange, a second ServerKeyExchange (12) or a late Certificate (11) is
	    // rejected. HelloRequest (0) is exempt and may arrive at any time.
	    if ((state >= message_type) && (message_type != 0)) {
	        throw new SSLProtocolException(strings[28] +  message_type);
	    }

	    switch (message_type)
	    {
	    case 0:
	        handleHelloRequest(new HandshakeMessage.HelloRequest(input));
	        break;

	    case 2:
	        serverHello(new HandshakeMessage.ServerHelloMessage(input, message_len));
	        break;

	    case 11: 
	        // Anonymous and Kerberos suites carry no server certificate, so a Certificate message
	        // gets unexpected_message (alert 10).
	        if ((keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON) 
	                || (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON) 
	                || (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_KRB5) 
	                || (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_KRB5_EXPORT)) {
	        	conn.fatal( (byte) 10, strings[24] );
	        }
	        // With delegated tasks the chain is parsed now, but the trust check is queued as a
	        // CertificateVerifier task, which advanceHandshake waits for before sending the client
	        // flight.
	        if (delegatedTasks) {
	            HandshakeMessage.CertificateMessage certMessage = new HandshakeMessage.CertificateMessage(input);
	            X509Certificate[] cert_chain = certMessage.getCertificates();
	            if (debug != null && Debug.isOn( strings[1])) { certMessage.print(System.out); }
	            // An empty chain gets bad_certificate (alert 42).
	            if (cert_chain.length == 0) {
	                conn.fatal( (byte) 42, strings[9] );
	            }

	            // Only at exactly TLS 1.2 is the chain checked against the signature algorithms
	            // offered in the ClientHello.
	            if (protocolVersion.value == ProtocolVersion.TLS12.value
                    && checkSignatureAlgorithms(cert_chain) == false) 
            {
	        		conn.fatal( (byte) 42,
	                        strings[4] );			
	            }
	            
	            // trust verification runs as a delegated task
	            tasks.put(strings[34], new CertificateVerifier(cert_chain));
	            
                // The leaf certificate digest is recorded on the first handshake and must match on
                // renegotiation, so the server cannot change identity during the connection; a
                // missing or different digest gets handshake_failure (alert 40).
                if (certHashCheck) {
                    MessageDigest cd = CryptoUtil.getDigest();
                    byte[] thumb = null;
                    try {
                        thumb = cd.digest(cert_chain[0].getEncoded());
                    } catch (CertificateEncodingException cee) {
                    	conn.fatal( (byte) 40, strings[10] );
                    }
                    if (renegotiating == false) {
                        conn.setCertHash(thumb);
                    } else {
                        if ((conn.getCertHash() == null) || (MessageDigest.isEqual(conn.getCertHash(), thumb) == false)) {
                        	conn.fatal((byte) 40, strings[6]);
                        }
                    }
                }

	            // The chain is stored in the session before the queued trust check has run.
	            session.setPeerCertificates(cert_chain);
	            
	            // The leaf key is kept for the ServerKeyExchange signature check and for the key
	            // exchange.
	            serverPublicKey = cert_chain[0].getPublicKey();
	            if (Debug.isOn( strings[2])) { Debug.println(Debug.TRACE, strings[32]); }
	        } else {
	            // Blocking path: verifyServerCertificate checks trust at once and stores the chain
	            // in the session, so the leaf key is read back from there.
	            verifyServerCertificate(new HandshakeMessage.CertificateMessage(input));
	            serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
	        }
	        break;

	    case 12:
	        // Recorded so later steps know an ephemeral key was sent: plain RSA suites then
	        // encrypt to that key, and the RSA_EXPORT authType stays unchanged.
	        serverKeyExchangeSeen = true;
	        switch (keyExchange)
	        {
	        case K_RSA:
	        case K_RSA_FIPS:
	        case K_RSA_EXPORT:
	            try {
	                // Every signature or key failure in this switch is rethrown through
	                // throwSSLException with the same message.
	                handleRsaServerKeyExchange(new HandshakeMessage.RsaKeyExchangeMessage(input, serverPublicKey));
	            } catch (GeneralSecurityException gse) {
	                throwSSLException(strings[29], gse);
	            }
	            break;

	        case K_DH_ANON:
	            try {
	                // Anonymous DH parameters are parsed without a server key, so no signature is
	                // checked.
	                handleDhServerKeyExchange(new HandshakeMessage.DhKeyExchangeMessage(input, protocolVersion, cipherSuite.exportable));
	            } catch (GeneralSecurityException gse) {
	                throwSSLException(strings[29], gse);
	            }
	            break;

	        case K_DHE_DSS:
	        case K_DHE_RSA:
	            try {
	                // Signed DH parameters are checked with the server's certificate key over both
	                // hello randoms, within the locally allowed signature algorithms.
	                handleDhServerKeyExchange(new HandshakeMessage.DhKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, message_len, getLocalSignatureAlgorithms(), protocolVersion, cipherSuite.exportable));
	            } catch (GeneralSecurityException gse) {
	                throwSSLException(strings[29], gse);
	            }
	            break;

	        case K_ECDHE_ECDSA:
	        case K_ECDHE_RSA:
	        case K_ECDH_ANON:
	            try {
	                handleEcdhServerKeyExchange(new HandshakeMessage.EcdhKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, getLocalSignatureAlgorithms(), protocolVersion));
	            } catch ( GeneralSecurityException gse ) {
	                throwSSLException(strings[29], gse);
	            }
	            break;

	        // Fixed DH and ECDH suites take the server key from its certificate, so a
	        // ServerKeyExchange is a protocol error; the Kerberos suites below reject it as well.
	        case K_DH_RSA:
	        case K_DH_DSS:
	        case K_ECDH_ECDSA:
	        case K_ECDH_RSA:
	            throw new SSLProtocolException( strings[25] + keyExchange );

	        case K_KRB5:
	        case K_KRB5_EXPORT:
	            throw new SSLProtocolException( strings[33] );

	        default: throw new SSLProtocolException( strings[30] + keyExchange );
	        }
	        break;

	    case 13:
	        // anonymous suites must not request a client certificate
	        if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON) {
	            throw new SSLHandshakeException( strings[26] );
	        }
	        // The request is kept; its presence makes handleServerHelloDone or advanceHandshake
	        // send a client Certificate message.
	        certificateRequest = new HandshakeMessage.CertificateRequestMessage(input, protocolVersion);

	        // Before TLS 1.2 the request has no signature algorithm list. This break only leaves
	        // the switch, so state is still advanced below.
	        if (protocolVersion.value < ProtocolVersion.TLS12.value) break;

	        Collection acceptedAlgorithms = certificateRequest.getSignatureAlgorithms();
	        if (acceptedAlgorithms == null || acceptedAlgorithms.isEmpty()) {
	            throw new SSLHandshakeException( strings[35] );
	        }

	        // The server's list is narrowed to the algorithms this side supports; an empty result
	        // means no common algorithm for CertificateVerify.
	        acceptedAlgorithms = SignatureAlgorithm.getSupportedAlgorithms(supportedSigAlgs, acceptedAlgorithms);
	        if (acceptedAlgorithms.isEmpty()) {
	            throw new SSLHandshakeException(strings[31]);
	        }

	        // Stored for this handshake's CertificateVerify choice and on the session.
	        setPeerSignatureAlgorithms(acceptedAlgorithms);
	        session.setPeerSignatureAlgorithms(acceptedAlgorithms);
	        break;

	    case 14:
	        handleServerHelloDone(new HandshakeMessage.ServerHelloDoneMessage(input));
	        break;

	    case 20:
	        handleFinished(new HandshakeMessage.FinishedMessage(protocolVersion, input, cipherSuite));
	        break;

	    default:
	        throw new SSLProtocolException(strings[27] + message_type);
	    }

	    // state only grows, so a HelloRequest (0) never lowers it.
	    if (state < message_type) {
	        state = message_type;
	    }
	}

	/*
	 * Server initiates handshake; start over unless the handshake has
	 * already begun.
	 */
	private void handleHelloRequest(HandshakeMessage.HelloRequest mr) throws IOException {
		if (debug != null && Debug.isOn( strings[1])) { mr.print(System.out); }

		// Only while state is below 1, before any ServerHello, does a HelloRequest start a new
		// ClientHello through kickstart; later it is ignored.
		if (state < 1) {
			kickstart();
		}
	}

	/**
	 * Applies the ServerHello. It vets anonymous suites, the version, the cipher suite,
	 * compression and renegotiation_info, then either resumes the cached session or creates a new
	 * one.
	 */
	private void serverHello(HandshakeMessage.ServerHelloMessage serverHello) throws IOException {
		serverKeyExchangeSeen = false;

		if (debug != null && Debug.isOn( strings[1])) {
			serverHello.print(System.out);
		}

		// Anonymous suites are refused when the trust manager is an IdentityVerifier. Otherwise,
		// in blocking mode, the trust manager is shown a null chain so it can veto them.
		if (serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON || serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON) {
			X509TrustManager x509tm = sslContext.getX509TrustManager();
			if (x509tm instanceof IdentityVerifier) {
				throw new SSLHandshakeException(strings[49] + serverHello.cipherSuite);
			}

			String authType = serverHello.cipherSuite.keyExchange.name;

			if (delegatedTasks == true) {
				// No chain to check
			} else {
				try {
					// IllegalArgumentException and CertificateException both become the same
					// SSLHandshakeException, naming the trust manager class and the suite.
					x509tm.checkServerTrusted(null, authType);
				} catch (IllegalArgumentException iae) {
					throw new SSLHandshakeException(strings[42]
							+ x509tm.getClass().getName() + strings[58]
							+ serverHello.cipherSuite);
				} catch (CertificateException ce) {
					throw new SSLHandshakeException(strings[42]
							+ x509tm.getClass().getName() + strings[58]
							+ serverHello.cipherSuite);
				}
			}

			// An anonymous server has no certificate. A first handshake clears the stored digest,
			// and a renegotiation after a certificate-based handshake fails with alert 40.
			if (certHashCheck) {
				if (renegotiating == false) {
					conn.setCertHash(null);
				} else {
					if (conn.getCertHash() != null) {
						conn.fatal((byte) 40,
								strings[52]);
					}
				}
			}
		}
		// ensure that the version sent by the server is acceptable
		ProtocolVersion mVer = serverHello.protocolVersion;
		// The server's version must be one this side may negotiate; it then sets the handshake
		// hash and every later version check.
		if (!isProtocolNegotiable(mVer)) {
			throw new SSLHandshakeException(strings[45] + mVer
					+ strings[38] + strings[55]);
		}

		handshakeDigest.setVersion(mVer);
		
	    setVersion(mVer);
		
		serverRandom = serverHello.random;
		
		// illegal_parameter (alert 47) if the server picked a suite this side would not accept.
		if (!isNegotiable(serverHello.cipherSuite)) {
			conn.fatal( (byte) 47, strings[48] + serverHello.cipherSuite );
		}

		setCipherSuite(serverHello.cipherSuite);
		
	    // From TLS 1.2 the Finished hash follows the hash of the suite's PRF.
	    if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
	        this.handshakeDigest.setFinishedAlg(cipherSuite.prf.getHashAlgorithm());
	    }

		// Only null compression (0) is accepted.
		if (serverHello.compression != 0) {
			conn.fatal( (byte) 47, strings[41] + serverHello.compression );
		}

		// On a first handshake an empty renegotiation_info extension marks secure renegotiation.
		// Without it the handshake is fatal when renegotiationState is 1 or 3, and only logged
		// otherwise.
		if ( !renegotiating )
		{
			boolean secure = checkRenegotiationInfo( serverHello );
			conn.setSecureRenegotiation( secure );
			
			if( !secure)
			{
				if( renegotiationState == 1 || renegotiationState == 3)
				{
					conn.fatal( (byte) 40, strings[57] );
				}
				else if( debug != null && Debug.isOn( strings[1]))
					System.out.println( strings[51] );
			}
		}
		else if( conn.isRenegotiating())
		{
			// Renegotiating on a connection that agreed on secure renegotiation: the extension
			// must carry the saved verify data.
			verifyRenegotiationInfo(serverHello);
		}
		else if( this.renegotiationMode == 1 )
		{
			// Renegotiation without secure renegotiation under renegotiationMode 1: the extension
			// must be absent, and its presence gets alert 40.
			if ( serverHello.extensions.get( ExtensionType.RENEGOTIATION_INFO ) != null )
				conn.fatal( (byte) 40, strings[44]  );

			if (debug != null && Debug.isOn( strings[1]))
				System.out.println( strings[37] );
		}
		else
		{
			// Any other renegotiation is refused. From TLS 1.0 on, a no_renegotiation warning
			// (alert 100) is sent before the fatal handshake_failure.
			if (debug != null && Debug.isOn( strings[1]))
				System.out.println( strings[54] );

			if( protocolVersion.value >= ProtocolVersion.TLS10.value )
			{
				conn.warning( (byte) 100 );
				conn.fatal( (byte) 40, strings[47]  );
			}
			else
				conn.fatal( (byte) 40, strings[47]  );
		}
		
		// check resumed session ...
		if (session != null) {
			// An equal session id means the server accepted resumption; the suite and version must
			// then equal those of the cached session.
			if (session.getSessionId().equals(
					serverHello.sessionId)) {
				if (cipherSuite != session.getSuite()) {
					throw new SSLProtocolException(strings[40]);
				}

				if (this.protocolVersion != session.getProtocolVersion()) {
					throw new SSLProtocolException(strings[56]);
				}

				// state 19 makes processMessage accept only Finished (20) next, skipping
				// Certificate through ServerHelloDone.
				resumingSession = true;
				this.state = 19;

				// Keys come from the cached master secret, either now or through a queued
				// ServerFlightTask that advanceHandshake checks while asyncState is 19.
				if (delegatedTasks == true) {
					tasks.put(strings[50], new HandshakeProtocol.ServerFlightTask(session.getMasterSecret()));
					asyncState = 19;
					if (Debug.isOn(strings[2])) {
						Debug.println(Debug.TRACE, strings[43]);
					}
				} else {
					calculateConnectionKeys(session.getMasterSecret());
				}

                if (debug != null && Debug.isOn( strings[18] ))
                    System.out.println( strings[53] + session );
                
				return;
			} else {
				// we tried to resume, but failed.
				session = null;
				// A different id means a full handshake, which is an error when new sessions are
				// disabled.
				if (this.enableNewSession == false) {
					throw new SSLException(strings[46]);
				}
			}
		}
		
		// A fresh session for the full handshake, tied to the peer host and port that
		// createHandshakeMessage later uses to look it up in the cache.
		session = new SSLSessionImpl(this.protocolVersion, cipherSuite, getLocalSignatureAlgorithms(), serverHello.sessionId, conn.getPeerHost(), conn.getPeerPort());
		conn.setHandshakeSession(session);
		if (debug != null && Debug.isOn( strings[1])) {
			System.out.println(strings[39] + cipherSuite);
		}
	}

	private void handleRsaServerKeyExchange(HandshakeMessage.RsaKeyExchangeMessage mesg) throws IOException, GeneralSecurityException {
		if (debug != null && Debug.isOn( strings[1])) {
			mesg.print(System.out);
		}

		// The temporary RSA key is accepted only if its signature verifies with the certificate
		// key over both hello randoms; otherwise alert 40.
		if ( !mesg.verifySignature( serverPublicKey, clientRandom, serverRandom ) )
			conn.fatal( (byte) 40, strings[88] );

		ephemeralPublicKey = mesg.getEphemeralKey();
	}

	private void handleDhServerKeyExchange(HandshakeMessage.DhKeyExchangeMessage mesg) throws IOException {
		if (debug != null && Debug.isOn(strings[1])) {
			mesg.print(System.out);
		}

		// Delegated mode defers the costly DH key pair generation to DhKeyGenerator; the server's
		// value is kept in either mode.
		if (delegatedTasks) {

			// DH key pair generation
			tasks.put(strings[3], new DhKeyGenerator(mesg.getModulus(), mesg.getBase()));
			serverDhPublic = mesg.getServerDhKey();
			if (Debug.isOn(strings[2])) {
				Debug.println(Debug.TRACE, strings[0]);
			}
		} else {
			dhAgreement = new DhKeyAgreement(mesg.getModulus(), mesg.getBase(),
					sslContext.getSecureRandom());
			serverDhPublic = mesg.getServerDhKey();
		}
	}

	private void handleEcdhServerKeyExchange(HandshakeMessage.EcdhKeyExchangeMessage mesg) throws IOException {
		if (debug != null && Debug.isOn( strings[1]))
			mesg.print(System.out);
		// The server's EC key supplies the curve for the client key pair and later serves as the
		// peer key in computeSecret.
		ECPublicKey serverECPublicKey = mesg.getServerEcKey();
		if (delegatedTasks == true) {
			// ECDHE key pair generation
			tasks.put(strings[64], new EcdhKeyGenerator(serverECPublicKey.getParams(), sslContext.getSecureRandom()));
			ephemeralPublicKey = serverECPublicKey;
			if (Debug.isOn(strings[2])) {
				Debug.println(Debug.TRACE, strings[65]);
			}
		} else {
			ecdhAgreement = new EcdhKeyAgreement(
					serverECPublicKey.getParams(), sslContext.getSecureRandom());
			ephemeralPublicKey = serverECPublicKey;
		}
	}

	/*
	 * ServerHelloDone: send the client certificate if one was requested,
	 * then the client key exchange and, if a private key is in use, the
	 * certificate verify message.
	 */
	private void handleServerHelloDone(HandshakeMessage.ServerHelloDoneMessage mesg) throws IOException {
		if (debug != null && Debug.isOn(strings[1])) {
			mesg.print(System.out);
		}
		// Brings the received messages into the handshake digest before any client message is
		// written and hashed.
		input.digestNow();

		// Set only when a client certificate and key were chosen in blocking mode; it decides
		// whether CertificateVerify is sent.
		PrivateKey key = null;

		if (certificateRequest != null) {

			X509ExtendedKeyManager km = sslContext.getKeyManager();
			if (debug != null && Debug.isOn(strings[1])) {
				System.out.println(strings[77]
						+ km.getClass().getName());
			}

			// create list of key types
			ArrayList keyTypeList = new ArrayList(4);
			// Maps requested certificate types to key types: types 1 and 2 each give one name,
			// type 64 and unknown types give none, and repeats are dropped. For example, types {1,
			// 1, 64} yield a single entry.
			for (int i = 0; i < certificateRequest.certTypes.length; i++) {
				String keyType;
				switch (certificateRequest.certTypes[i]) {
				case 1:
					keyType = strings[72];
					break;
				case 2:
					keyType = strings[67];
					break;
				case 64:
					keyType = null;
					break;
				default:
					keyType = null;
					break;
				}
				if (keyType != null && !keyTypeList.contains(keyType)) {
					keyTypeList.add(keyType);
				}
			}

			String alias = null;
			int typeCount = keyTypeList.size();

			// If no type is usable, no alias is chosen, which leads to an empty Certificate
			// message or a warning.
			if (typeCount != 0) {
				String[] keyTypes = (String[]) keyTypeList.toArray(new String[typeCount]);

				// Delegated mode queues the key manager call. If building the task fails the error
				// is only logged, certificateSelector stays null, and advanceHandshake sends no
				// chain.
				if (delegatedTasks == true) {
					ClientCertificateSelector task = null;
					try {
						task = new ClientCertificateSelector(keyTypes,
								certificateRequest.getAuthorities());
					} catch (IOException ioe) {
						if (Debug.isOn(strings[2])) {
							Debug.print(Debug.TRACE, ioe.toString());
							ioe.printStackTrace();
						}
					}
					if (task != null) {
						tasks.put(strings[79], task);
						certificateSelector = task;
					}
				} else {
					// Blocking mode asks the key manager now; a null alias means no matching
					// certificate.
					alias = km.chooseClientAlias(keyTypes,
							certificateRequest.getAuthorities(), null);
				}
			}

			HandshakeMessage.CertificateMessage msg = null;

			if (delegatedTasks == false) {
				if (alias != null) {
					X509Certificate[] certs = km.getCertificateChain(alias);
					// A chain is used only if it is non-empty and its leaf has a public key; the
					// matching private key is then kept for CertificateVerify.
					if (certs != null && certs.length != 0
							&& certs[0].getPublicKey() != null)
					{
						msg = new HandshakeMessage.CertificateMessage(certs);
						key = km.getPrivateKey(alias);
						session.setLocalPrivateKey(key);
						session.setLocalCertificates(certs);
					}
				}
				
				// Without a chain, TLS 1.0 and later send an empty Certificate message, while SSL
				// 3.0 sends a no_certificate warning (alert 41) instead.
				if (msg == null) {
					if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
						msg = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);					
					} else {
						conn.warning( (byte) 41 );
					}
				}

				if (msg != null) {
					if (debug != null && Debug.isOn(strings[1])) {
						msg.print(System.out);
					}
					msg.write(output);
				}
			}
		}

		// Delegated mode stops here. Static ECDH key generation and the premaster computation are
		// queued, asyncState 14 hands control to advanceHandshake, and the blocking steps below
		// are skipped.
		if (delegatedTasks) {
			// static ECDH: the client's key pair takes the EC parameters of the server's key
			if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ECDSA || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_RSA) {
				// Uses the same task key as the ECDHE generator, so one completion check in
				// advanceHandshake covers both.
				tasks.put(strings[64], new EcdhKeyGenerator(((ECPublicKey) serverPublicKey).getParams(), sslContext.getSecureRandom()));
			}
			// PremasterSecret Generation
			tasks.put(strings[74], new PremasterSecretProvider());
			asyncState = 14;
			if (Debug.isOn(strings[2])) {
				Debug.println(Debug.TRACE, strings[69]);
			}
			return;
		}

		HandshakeMessage kx;

		switch ( keyExchange ) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
		{
			// RSA key exchange needs the server certificate key.
			if (serverPublicKey == null) {
				throw new SSLProtocolException( strings[81] );
			}

			PublicKey rsaPublicKey;
	  		// Plain RSA uses the ephemeral key once a ServerKeyExchange was seen. RSA_EXPORT uses
	  		// the certificate key only if it is RSA of at most 512 bits. For example, a 1024-bit
	  		// certificate key requires an ephemeral key, and its absence is an error.
	  		if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA || keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS) {
	  			if (serverKeyExchangeSeen) {
	  				rsaPublicKey = ephemeralPublicKey;
	  			} else {
	  				rsaPublicKey = serverPublicKey;
	  			}
			} else if ((serverPublicKey instanceof RSAPublicKey)
					&& CryptoUtil.getKeySize(serverPublicKey) <= 512) {
				rsaPublicKey = serverPublicKey;
			} else {
				if (ephemeralPublicKey == null) {
					throw new SSLProtocolException( strings[76] );
				} else {
					rsaPublicKey = ephemeralPublicKey;
				}
			}
			// Generates the premaster secret and encrypts it to the chosen key; clientVersion is
			// passed alongside the negotiated version.
			kx = new RsaClientKeyExchange(protocolVersion, clientVersion, sslContext.getSecureRandom(), rsaPublicKey);
			break;
		}

		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			// dhAgreement exists only if a DH ServerKeyExchange was processed.
			if (dhAgreement == null) {
				throw new SSLProtocolException( strings[71] );
			}
			kx = new DhClientKeyExchange(dhAgreement.getPublicValue());
			break;

		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON:
			if (ecdhAgreement == null) {
				throw new SSLProtocolException( strings[66] );
			}
			kx = new EcdhClientKeyExchange(ecdhAgreement.getEcPublicKey());
			break;

		case K_DH_RSA:
		case K_DH_DSS:
			kx = new DhClientKeyExchange();
			break;

		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
		{
			if (serverPublicKey == null) {
				throw new SSLProtocolException( strings[81] );
			}
			if (!(serverPublicKey instanceof ECPublicKey)) {
				throw new SSLProtocolException( strings[78] );
			}
			// Static ECDH: the client key pair is made on the curve of the server certificate's
			// key.
			ECParameterSpec params = ((ECPublicKey) serverPublicKey).getParams();
			// client key agreement uses the EC parameters of the server's key
			ecdhAgreement = new EcdhKeyAgreement(params,
					sslContext.getSecureRandom());
			kx = new EcdhClientKeyExchange(ecdhAgreement.getEcPublicKey());
			break;
		}

		default:
			throw new RuntimeException( strings[73] + keyExchange );
		}

		if (debug != null && Debug.isOn( strings[1])) {
			kx.print(System.out);
		}
		// The key exchange is written, hashed and flushed before the premaster secret is derived.
		kx.write(output);
		output.doHashes();
		output.flush();

		SecretKey preMaster;

		// The premaster secret comes from the RSA message itself, or from combining the client
		// private key with the server's DH value, its ephemeral EC key, or its certificate EC key.
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			preMaster = ((RsaClientKeyExchange) kx).preMaster;
			break;

		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			preMaster = dhAgreement.getAgreedSecret(
					serverDhPublic, true);
			break;
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON:
			preMaster = ecdhAgreement.computeSecret(
					ephemeralPublicKey);
			break;
		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
			preMaster = ecdhAgreement.computeSecret(serverPublicKey);
			break;
		default:
			throw new IOException(strings[68]
					+ keyExchange);
		}
		// Must run before CertificateVerify and Finished, which read the master secret from the
		// session.
		calculateKeys(preMaster, null);

		// send client authentication message if needed.
		if (key != null) {
			HandshakeMessage.CertificateVerifyMessage certificateVerifyMessage;
			try {
				SignatureAlgorithm sigAlg = null;
				// From TLS 1.2 the signature algorithm is chosen from those the server listed, for
				// the private key's type. Its hash must have a name so the handshake digest can
				// supply it.
				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					sigAlg = SignatureAlgorithm.getPreferableAlgorithm(getPeerSupportedSignAlgs(), key.getAlgorithm(), key );
					if ( sigAlg == null )
						throw new SSLHandshakeException( strings[80] );
					String hashAlgName = SignatureAlgorithm.getHashAlgorithmName(sigAlg);
					if (hashAlgName == null || hashAlgName.length() == 0) {
						throw new SSLHandshakeException(strings[75]);
					}

					handshakeDigest.setCertificateVerifyAlg(hashAlgName);
				}
				certificateVerifyMessage = new HandshakeMessage.CertificateVerifyMessage(protocolVersion, handshakeDigest, key, session.getMasterSecret(), sslContext.getSecureRandom(), sigAlg);
			} catch ( GeneralSecurityException e ) {
				conn.fatal( (byte) 40, strings[70], e );
				certificateVerifyMessage = null;	// so compiler won't complain that the variable may not be initialized;
			}
			if (debug != null && Debug.isOn(strings[1])) {
				certificateVerifyMessage.print(System.out);
			}
			certificateVerifyMessage.write(output);
			output.doHashes();
		} else {
			// Without CertificateVerify no extra hash is needed, so the algorithm is cleared.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
				handshakeDigest.setCertificateVerifyAlg(null);
			}
		}
		// Finished ends the client flight of a full handshake.
		sendFinished(false);
	}

	private void handleFinished(HandshakeMessage.FinishedMessage mesg) throws IOException {
		if (debug != null && Debug.isOn( strings[1])) {
			mesg.print(System.out);
		}

		// Checks the server's Finished (side 2) against the handshake hash and master secret. Its
		// verify data is saved for the renegotiation_info extension of a later renegotiation.
		boolean verified = mesg.verify(handshakeDigest, 2,
				session.getMasterSecret());

		conn.setServerVerifyData(mesg.getVerifyData());

		if (!verified) {
			conn.fatal( (byte) 47, strings[62] );
		}

		// a resumed session answers the server's Finished with its own
		if (resumingSession) {
			// In a resumed handshake the client Finished comes after the server's, so the server
			// Finished is digested first.
			this.input.digestNow();
			sendFinished(true);
			asyncState = 20;
		}

		session.setLastAccessedTime( System.currentTimeMillis() );

		if( !resumingSession )
		{
			// Only new, rejoinable sessions enter the client cache, which createHandshakeMessage
			// searches by host and port.
			if( session.isRejoinable() )
			{
                if (debug != null && Debug.isOn( strings[18] ))
                    System.out.println( strings[63] );

				((SessionCache)sslContext.engineGetClientSessionContext()).put( session );
			}
            else if (debug != null && Debug.isOn( strings[18] ))
                System.out.println( strings[61] + session );
		}
	}

	/**
	 * Builds the client Finished (side 1) and saves its verify data for a later renegotiation_info
	 * extension. It sends the message after ChangeCipherSpec and sets state 19, so only the server
	 * Finished is accepted next.
	 */
	private void sendFinished(boolean useSessionCache) throws IOException {
		HandshakeMessage.FinishedMessage msg = new HandshakeMessage.FinishedMessage( protocolVersion, handshakeDigest, 1, session.getMasterSecret(), cipherSuite );
		conn.setClientVerifyData( msg.getVerifyData() );
		sendChangeCipherSpec(msg, useSessionCache);
		state = 19;
	}

	/*
	 * Builds the ClientHello, trying to resume a cached session for the
	 * peer if one is usable.
	 */
	@Override
	HandshakeMessage createHandshakeMessage() throws SSLException {
		// Starts with the null session's id, used when nothing is resumed.
		SessionId sessionId = SSLSessionImpl.NULL_SESSION.getSessionId();
		CipherSuiteList cipherSuites = getActiveCipherSuites();

		// clientVersion starts at the current version and becomes the session's version if a
		// session is resumed.
		clientVersion  = protocolVersion;
		
		HandshakeMessage.ClientHello ch = new HandshakeMessage.ClientHello(sslContext.getSecureRandom(), protocolVersion, null, null, getLocalSignatureAlgorithms() );

		// Looks up a cached session for the same peer host and port.
		session = ((SessionCache)sslContext.engineGetClientSessionContext()).lookupSession( conn.getPeerHost(), conn.getPeerPort() );
		if (debug != null && Debug.isOn( strings[18] )) {
			if (session != null) {
				System.out.println(strings[15] + session + (session.isRejoinable()? "":strings[20]));
			} else {
				System.out.println( strings[16] );
			}
		}

		if (session != null) {
			// When peerCertsCached is false, a renegotiation keeps the old session's peer
			// certificates; a session without them is passed over without error.
			if (peerCertsCached == false && renegotiating == true) {
				try {
					peerCertificates = (X509Certificate[]) session.getPeerCertificates();
				} catch (SSLPeerUnverifiedException ex) {
					// no peer certificates to keep
				}
			}
			// Sessions marked not rejoinable are never offered.
			if (session.isRejoinable() == false) {
				session = null;
			}
		}

		if (session != null) {
			CipherSuite suite = session.getSuite();
			ProtocolVersion version = session.getProtocolVersion();

			// A cached session is dropped if its suite or version can no longer be negotiated.
			if (isNegotiable(suite) == false) {
				if (debug != null && Debug.isOn( strings[18] )) {
					System.out.println(strings[23]);
				}
				session = null;
			}
			if (session != null && isProtocolNegotiable(version) == false) {
				if (debug != null
						&& Debug.isOn( strings[18] )) {
					System.out.println(strings[21]);
				}
				session = null;
			}

			if (session != null) {
				if (debug != null
						&& (Debug.isOn( strings[1] ) 
								|| Debug.isOn(strings[18]))) {
					System.out.println( strings[17] + session);
				}
				// Resuming: the ClientHello carries the session's id and version.
				sessionId = session.getSessionId();
				clientVersion = version;
				setVersion(version);
			}

			// With new sessions disabled only resumption is possible. The cached suite is then the
			// only one offered, plus the signalling suite on a first handshake if it was enabled.
			if (this.enableNewSession == false) {
				if (session == null) {
					throw new SSLException( strings[14] );
				}

				// offer only the suite of the session being resumed
				ArrayList theList = new ArrayList(2);
				theList.add(suite);

                if (renegotiating == false && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV) == true) {
                    theList.add(CipherSuite.RENEGOTIATION_SCSV);
                }

				cipherSuites = new CipherSuiteList(theList);
			}
		}

		// Having no usable cached session while new sessions are disabled is also an error.
		if ((session == null) && this.enableNewSession == false) {
			throw new SSLHandshakeException( strings[22] );
		}

		// A renegotiation sends the renegotiation_info extension instead, so the signalling suite
		// is removed; for example, five suites including it become four.
		if (renegotiating && cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
			ArrayList filtered = new ArrayList(cipherSuites.size() - 1);
			Iterator it = cipherSuites.collection().iterator();
			while (it.hasNext()) {
				CipherSuite suite = (CipherSuite) it.next();
				if (suite != CipherSuite.RENEGOTIATION_SCSV) {
					filtered.add(suite);
				}
			}
			cipherSuites = new CipherSuiteList(filtered);
		}

		// At least one offered suite must be negotiable.
		boolean enabledSome = false;
		Iterator i = cipherSuites.collection().iterator();
		while (i.hasNext()) {
			CipherSuite c = (CipherSuite)i.next();
			if (isNegotiable(c) == true) {
				enabledSome = true;
				break;
			}
		}
		if (!enabledSome) {
			throw new SSLHandshakeException( strings[19] );
		}
		// Cipher order modes 1 and 2 reorder the list with prioritize.
		if (SSLConfig.cipherOrderMode == 1
				|| SSLConfig.cipherOrderMode == 2) {
			cipherSuites.prioritize();
		}

		// The ClientHello that is returned. Its random is kept for signature checks and key
		// derivation, and its extensions for checkSignatureAlgorithms.
		HandshakeMessage.ClientHello handshakeMessage = new HandshakeMessage.ClientHello(sslContext.getSecureRandom(), clientVersion, sessionId, cipherSuites, getLocalSignatureAlgorithms());
		requestExtensions = handshakeMessage.extensions;
		clientRandom = handshakeMessage.random;

		// A renegotiation sends the saved client verify data, and a first handshake without the
		// signalling suite sends the empty extension. When the signalling suite is offered, no
		// extension is added.
		if( renegotiating )
			handshakeMessage.extensions.add(new RenegotiationInfoExtension( conn.getClientVerifyData() ));
		else if( cipherSuites.contains( CipherSuite.RENEGOTIATION_SCSV ) == false )			
			handshakeMessage.extensions.add( RenegotiationInfoExtension.EMPTY );

		return handshakeMessage;
	}

    @Override
    void processAlert( byte description ) throws SSLProtocolException {
    	// Any alert from the server during the handshake ends it with an SSLProtocolException
    	// naming the alert.
    	final String msg = AlertDescription.getDescription( description );
		if (debug != null && Debug.isOn( strings[1] ))
            System.out.println( strings[12] + msg );
		
		throw new SSLProtocolException( strings[13] + msg );
    }

	private void verifyServerCertificate(HandshakeMessage.CertificateMessage mesg) throws IOException {
		if (debug != null && Debug.isOn(strings[1])) {
			mesg.print(System.out);
		}
		X509Certificate[] certs = mesg.getCertificates();
		if (certs.length == 0) {
			conn.fatal((byte) 42, strings[9]);
		}
		if (protocolVersion.value == ProtocolVersion.TLS12.value && !checkSignatureAlgorithms(certs)) {
			conn.fatal((byte) 42, strings[4]);
		}
		X509TrustManager x509tm = sslContext.getX509TrustManager();
		try {
			String authType;
			// RSA_EXPORT without a ServerKeyExchange uses the certificate key directly, so the
			// trust manager sees plain RSA as the authType.
			if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT && !serverKeyExchangeSeen) {
				authType = CipherSuite.KeyExchangeAlgorithm.K_RSA.name;
			} else {
				authType = keyExchange.name;
			}
			String identificationAlgorithm = conn.getEndpointIdentificationAlgorithm();
			// A CustomTrustManager receives the connection, letting it apply endpoint
			// identification. A plain trust manager cannot, so having an identification algorithm
			// set with one is a RuntimeException.
			if (x509tm instanceof CustomTrustManager) {
				((CustomTrustManager) x509tm).checkServerTrusted(certs.clone(), authType, conn);
			} else {
				if (identificationAlgorithm != null) {
					throw new RuntimeException(strings[5]);
				}
				// Array copies are passed, so a trust manager that edits the array cannot alter
				// the chain later stored in the session.
				x509tm.checkServerTrusted(certs != null ? certs.clone()
						: certs, authType);
			}
		} catch (CertificateException ce) {
			// The alert depends on text in the exception message: certificate_expired (45),
			// certificate_revoked (44), otherwise certificate_unknown (46).
			String msg = ce.getMessage();
			if (msg != null) {
				if (msg.contains(strings[8]) || msg.contains(strings[11])) {
					conn.fatal((byte) 45, ce);
				}
				if (msg.contains(strings[7])) {
					conn.fatal((byte) 44, ce);
				}
			}
			conn.fatal((byte) 46, ce);
		}
		// Same digest rule as the delegated path in processMessage: record on the first handshake,
		// compare on renegotiation.
		if (certHashCheck) {
			MessageDigest cd = CryptoUtil.getDigest();
			byte[] thumb = null;
			try {
				thumb = cd.digest(certs[0].getEncoded());
			} catch (CertificateEncodingException cee) {
				conn.fatal((byte) 40, strings[10]);
			}
			if (renegotiating) {
				if (conn.getCertHash() == null || !MessageDigest.isEqual(conn.getCertHash(), thumb)) {
					conn.fatal((byte) 40, strings[6]);
				}
			} else {
				conn.setCertHash(thumb);
			}
		}
		session.setPeerCertificates(certs);
	}

	/**
	 * Returns false when the ServerHello has no renegotiation_info and true when it is empty; any
	 * content on a first handshake gets handshake_failure (alert 40).
	 */
	private boolean checkRenegotiationInfo(HandshakeMessage.ServerHelloMessage serverHello) throws IOException {
		boolean secure = false;
		RenegotiationInfoExtension info = (RenegotiationInfoExtension) serverHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
		if (info == null) {
			return secure;
		}
		if (info.dataLength == 0) {
			secure = true;
		} else {
			if (debug != null && Debug.isOn(strings[1])) {
				System.out.println(strings[36]);
			}
			conn.fatal((byte) 40, strings[36]);
		}
		return secure;
	}

	/**
	 * Moves the delegated-task handshake forward by asyncState and tells the engine what to do
	 * next. State 14 sends Certificate and ClientKeyExchange, 16 sends CertificateVerify, and 15
	 * sends Finished once the premaster task is done. State 19 waits on a resumed session's flight
	 * task, and 20 means done.
	 */
	@Override
	ProtoSSLEngineResult.Status advanceHandshake() throws IOException {
		switch (asyncState) {
		case 14:
			// send the client flight once all delegated tasks are done
			if (isTaskComplete(strings[34]) && isTaskComplete(strings[3]) && isTaskComplete(strings[64])
					&& isTaskComplete(strings[79]) && isTaskComplete(strings[82])) {
				HandshakeMessage.CertificateMessage certMessage = null;
				if (certificateRequest != null) {
					// A requested certificate with no chosen chain gives an empty Certificate
					// message from TLS 1.0 on, or a no_certificate warning for SSL 3.0.
					X509Certificate[] certs = certificateSelector == null ? null : certificateSelector.getCertificateChain();
					if (certs != null) {
						certMessage = new HandshakeMessage.CertificateMessage(certs);
						session.setLocalCertificates(certs);
					} else if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
						certMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
					} else {
						conn.warning((byte) 41);
					}
				}
				HandshakeMessage kx = null;
				// Picks the key exchange message by suite. RSA takes the message the premaster
				// task built, so the encrypted secret matches the one that task uses.
				if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_RSA && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT) {
					if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DHE_RSA && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DHE_DSS
							&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON) {
						if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_RSA && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_DSS) {
							if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDHE_RSA && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDHE_ECDSA
									&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON) {
								if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_RSA && keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ECDSA) {
									throw new RuntimeException(strings[73] + keyExchange);
								}
								kx = new EcdhClientKeyExchange(ecdhAgreement.getEcPublicKey());
							} else {
								kx = new EcdhClientKeyExchange(ecdhAgreement.getEcPublicKey());
							}
						} else {
							kx = new DhClientKeyExchange();
						}
					} else {
						kx = new DhClientKeyExchange(dhAgreement.getPublicValue());
					}
				} else {
					kx = ((PremasterSecretProvider) tasks.get(strings[74])).getKeyExchange();
				}
				if (certMessage != null) {
					if (debug != null && Debug.isOn(strings[1])) {
						certMessage.print(System.out);
					}
					certMessage.write(output);
				}
				if (debug != null && Debug.isOn(strings[1])) {
					kx.print(System.out);
				}
				kx.write(output);
				output.doHashes();
				output.flush();
				// 16 next, so the following call handles CertificateVerify.
				asyncState = 16;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		case 16:
			{
				// CertificateVerify is sent only when the selector found a private key; the
				// signature algorithm argument is null here.
				ClientCertificateSelector selector = certificateSelector;
				if (selector != null) {
					PrivateKey key = selector.getPrivateKey();
					selector.getSigAlgName();
					if (key != null) {
						HandshakeMessage.CertificateVerifyMessage certificateVerifyMessage;
						try {
							certificateVerifyMessage = new HandshakeMessage.CertificateVerifyMessage(protocolVersion, handshakeDigest, key, session.getMasterSecret(), sslContext.getSecureRandom(), null);
						} catch (GeneralSecurityException e) {
							if (Debug.isOn(strings[2])) {
								Debug.print(Debug.TRACE, e.toString());
								e.printStackTrace();
							}
							conn.fatal((byte) 40, strings[70], e);
							certificateVerifyMessage = null;
						}
						if (debug != null && Debug.isOn(strings[1])) {
							certificateVerifyMessage.print(System.out);
						}
						certificateVerifyMessage.write(output);
						output.doHashes();
						output.flush();
						asyncState = 15;
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
				}
				// With no key, control goes straight on to the premaster check.
				asyncState = 15;
			}
			// falls through
		case 15:
			// Premaster task states: 0 pending, 1 keys computed so Finished can be sent, 2 failed.
			switch (((PremasterSecretProvider) tasks.get(strings[74])).getState()) {
			case 0:
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			case 1:
				sendFinished(false);
				asyncState = 20;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			case 2:
				throw new SSLException(strings[83]);
			default:
				break;
			}
			break;
		case 19:
			break;
		case 20:
			return ProtoSSLEngineResult.Status.OK;
		default:
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		// Reached from 15 with any other task state or from 19. A pending server flight task means
		// tasks must run; otherwise more server input is awaited.
		AsyncTask flightTask = (AsyncTask) tasks.get(strings[50]);
		if (flightTask != null && flightTask.getState() == 0) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	}

	@Override
	ProtoSSLEngineResult.Status getHandshakeStatus() {
		ProtoSSLEngineResult.Status status;
		// Pending input comes first, then a delegated task. Otherwise asyncState -1 or 14 to 16
		// wants to send, 20 means finished, and any other state wants input.
		if (hasPendingInput()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else if (getDelegatedTask() != null) {
			status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
			switch (asyncState) {
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 14:
			case 15:
			case 16:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 19:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;
			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}
		if (Debug.isOn(strings[2])) {
			Debug.println(Debug.TRACE, strings[60] + status + strings[59] + getStateName(asyncState));
		}
		return status;
	}

    // Checks that every certificate of the chain is signed with an algorithm
    // offered in our signature_algorithms extension.
    private boolean checkSignatureAlgorithms(final X509Certificate[] cert_chain) {
        if (debug != null && Debug.isOn( strings[1] )) { 
            debug.println( strings[85] );
        }
        
        // No extensions, no signature_algorithms extension, or no algorithm list means nothing to
        // check, so the chain passes.
        if (requestExtensions == null || requestExtensions.list().isEmpty()) {
            return true;
        }
        
        SignatureAlgorithmsExtension sigAlgExt = (SignatureAlgorithmsExtension)requestExtensions.get( ExtensionType.SIGNATURE_ALGORITHMS );
        if (sigAlgExt == null) {
            return true;
        }
        
        Collection offeredSigAlgs = sigAlgExt.getAlgorithms();
        if (offeredSigAlgs == null) {
            return true;
        }
        
        // Every certificate, root included, must match an offered algorithm by name, ignoring
        // case. For example, offering only SHA256withRSA rejects a chain whose issuer certificate
        // is signed with SHA1withRSA.
        for (int i = 0; i < cert_chain.length; i++) { 
            String cert_sig_alg_name = cert_chain[i].getSigAlgName();
            boolean found = false;

            for (Iterator iter = offeredSigAlgs.iterator(); iter.hasNext();) {
                SignatureAlgorithm algorithm = (SignatureAlgorithm)iter.next();
                if (algorithm.getAlgorithmName().equalsIgnoreCase( cert_sig_alg_name )) {
                    found = true;
                    break;
                }
            }
   
            if (!found) {
                if (debug != null && Debug.isOn(strings[1])) {
                    debug.println( strings[87] );
                    debug.println( strings[84] + cert_sig_alg_name + strings[86] );
                }
                return false;
            }
        }

        return true;
    }
    
	private static char[] decryptChars( String encoded ) {
		// A one-character array has that character XORed with 42; arrays of any other length are
		// returned unchanged.
		char[] tab = encoded.toCharArray();
		if (tab.length != 1)
			return tab;
		tab[0] ^= 42;
		return tab;
	}

	private static String decryptString( char[] tab ) {
		// XORs each character in place with a key chosen by its position modulo 5 (42, 43, 66, 84,
		// 42) and returns the interned result.
		int i = 0;
		while( true )
		{
			if( i >= tab.length )
				return new String( tab ).intern();
			switch( i % 5 )
			{
			case 0:
				tab[i] ^= 42;
				break;
			case 1:
				tab[i] ^= 43;
				break;
			case 2:
				tab[i] ^= 66;
				break;
			case 3:
				tab[i] ^= 84;
				break;
			default:
				tab[i] ^= 42;
				break;
			}
			i++;
		}
	}

	// XOR decoding with a five-value repeating key
	private static String decodeWithKey( String encoded, int key0, int key1, int key2, int key3, int key4 ) {
		// For example, the character at index 7 uses key2, since 7 mod 5 is 2; the array is
		// changed in place and the result is interned.
		char[] tab = encoded.toCharArray();
		for (int i = 0; i < tab.length; i++) {
			switch( i % 5 )
			{
			case 0:
				tab[i] ^= key0;
				break;
			case 1:
				tab[i] ^= key1;
				break;
			case 2:
				tab[i] ^= key2;
				break;
			case 3:
				tab[i] ^= key3;
				break;
			default:
				tab[i] ^= key4;
				break;
			}
		}
		return new String( tab ).intern();
	}
	
	/*
	 * Reads a boolean property with privileges; the result decides whether
	 * peer certificates are taken from the session cache.
	 */
	private static boolean getPeerCerts() {
		// The property is read inside doPrivileged, so only this class's own permissions are
		// checked; the property defaults to false.
		if((Boolean)AccessController.doPrivileged( new PrivilegedAction() {
			private static final String propertyName = decodeWithKey("", 110, 81, 14, 3, 63);

			@Override
			public Object run() {
				return Debug.getBooleanProperty(propertyName, false);
			}
		})) {
			// Either result is logged only when debugging is on and certHashCheck is false.
			if (debug != null && Debug.isOn(strings[1])
					&& certHashCheck == false) {
				System.out.println(decryptString(decryptChars("")));
			}
			return true;
		}
		if (debug != null && Debug.isOn(strings[1])
				&& certHashCheck == false) {
			System.out.println(decryptString(decryptChars("")));
		}
		return false;
	}

	/**
	 * Delegated trust check of the server chain, queued by processMessage. taskState goes from 0
	 * to 1 on success, or to 2 with taskError set on failure, and advanceHandshake waits for it.
	 */
	class CertificateVerifier extends AsyncTask implements Runnable {
        private X509Certificate[] certificates;
	    private String authType;
        static final String keyTypeTag;
        static final String algorithmTag;
        
        private static final String[] stringTable;
        static
        {
        	algorithmTag = decodeWithKey("", 39, 30, 80, 45, 44);
        	keyTypeTag = decodeWithKey("", 39, 30, 80, 45, 44);
        	String[] s = new String[4];
        	for (int index = 0; index < s.length; index++) {
        		s[index] = decodeWithKey("", 39, 30, 80, 45, 44);
        	}
        	stringTable = s;
        }
	    
        CertificateVerifier(X509Certificate[] certificates) {
            this.certificates = certificates;
        }
        
        void setAuthType(String authType) {
            this.authType = authType;
        }

        @Override
        public void run() {
            // Runs only while taskState is 0, so a second call does nothing.
            if (taskState == 0) {
                X509TrustManager x509tm = sslContext.getX509TrustManager();
                
                // Unless setAuthType supplied it, authType is worked out when the task runs, by
                // the same RSA_EXPORT rule as verifyServerCertificate, so serverKeyExchangeSeen is
                // read at that moment.
                if (authType == null) {
                    if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT && !serverKeyExchangeSeen) {
                        authType = CipherSuite.KeyExchangeAlgorithm.K_RSA.name;
                    } else {
                        authType = keyExchange.name;
                    }
                }

                try {
                    ((CustomTrustManager) x509tm).checkServerTrusted( certificates, authType, conn );
                } catch (CertificateException ce) {
                    if (Debug.isOn( stringTable[0] )){
                        Debug.print( Debug.TRACE, ce.toString() );
                        ce.printStackTrace();
                    }
                    
                    // Chooses the alert as verifyServerCertificate does. An IOException from
                    // sending it is only logged, so the failure is still recorded below.
                    try {
                    	final String msg = ce.getMessage();
                    	if (msg != null) {
                    		if (msg.contains( stringTable[2] ) || msg.contains( stringTable[3] )) {
                                conn.fatal( (byte) 45, ce );
                    		}
                    		if (msg.contains( stringTable[1] )) {
                                conn.fatal( (byte) 44, ce );
                    		}
                    	}
                    	
                        conn.fatal( (byte) 46, ce );

                    } catch (IOException e) {
                        if (Debug.isOn( stringTable[0] )){
                            Debug.print( Debug.TRACE, e.toString() );
                            e.printStackTrace();
                        }
                    }
                    
                    // The failure is kept as an IOException with the original exception as its
                    // cause.
                    this.taskError = (IOException)(new IOException( ce.getMessage() )).initCause( ce );
                    taskState = 2;
                    return;
                }
                taskState = 1;
            }
        }
    }

    /**
     * Creates the client EC key pair as a delegated task and stores it in the outer ecdhAgreement,
     * which ClientKeyExchange and the premaster task then use.
     */
    class EcdhKeyGenerator extends AsyncTask implements Runnable {
        ECParameterSpec params;
        SecureRandom random;
        boolean generated;
        static final String tag = decodeWithKey("", 121, 110, 42, 4, 38);
        
        EcdhKeyGenerator(ECParameterSpec params, SecureRandom random) {
            this.params = params;
            this.random = random;
        }

        @Override
        public void run() {
            if (taskState == 0) {
                ecdhAgreement = new EcdhKeyAgreement(params, random);
                taskState = 1;
            }
        }
    }

    /**
     * Builds dhAgreement from the server's prime and generator with the context's random source,
     * for later use in ClientKeyExchange and the premaster task.
     */
    class DhKeyGenerator extends AsyncTask implements Runnable {
        BigInteger prime;
        BigInteger generator;
        boolean generated;
        static final String tag = decodeWithKey("", 56, 126, 105, 16, 84);
        
        DhKeyGenerator(BigInteger prime, BigInteger generator) {
            this.prime = prime;
            this.generator = generator;
        }

        @Override
        public void run() {
            if (taskState == 0) {
                dhAgreement = new DhKeyAgreement(
                        prime, generator, sslContext.getSecureRandom());
                taskState = 1;
            }
        }
    }
    
	/**
	 * Computes the premaster secret and keys as a delegated task. For RSA suites the key exchange
	 * message is built in the constructor so advanceHandshake can send it, and the secret it holds
	 * is reused.
	 */
	class PremasterSecretProvider extends AsyncTask implements Runnable {
        HandshakeMessage rsaKeyExchange;
        static final String tag;
        
        private static final String[] stringTable;
        static
        {
        	tag = decodeWithKey("", 27, 127, 80, 119, 115);
        	String[] s = new String[2];
        	for (int index = 0; index < s.length; index++) {
        		s[index] = decodeWithKey("", 27, 127, 80, 119, 115);
        	}
        	stringTable = s;
        }
        
        PremasterSecretProvider() throws IOException {
            // RSA key choice: the ephemeral key if a ServerKeyExchange was seen, else the
            // certificate key.
            if (ClientHandshaker.this.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA || ClientHandshaker.this.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_FIPS || ClientHandshaker.this.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT) {
                    PublicKey rsaPublicKey;
                    if (serverKeyExchangeSeen) {
                            rsaPublicKey = ephemeralPublicKey;
                    } else {
                            rsaPublicKey = serverPublicKey;
                    }
                    rsaKeyExchange = new RsaClientKeyExchange(protocolVersion, clientVersion, sslContext.getSecureRandom(), rsaPublicKey);
            }
        }
        
        HandshakeMessage getKeyExchange() {
            return rsaKeyExchange;
        }

        @Override
        public void run() {
            if (taskState == 0) {
                SecretKey preMaster = null;
                // Non-RSA suites rely on ecdhAgreement or dhAgreement set by the generator tasks.
                // ECDH uses the ephemeral key after a ServerKeyExchange and the certificate key
                // for static ECDH.
                if (rsaKeyExchange != null) {
                    preMaster = ((RsaClientKeyExchange) rsaKeyExchange).preMaster;
                } else {
                    try {
                        preMaster = ecdhAgreement != null ? ecdhAgreement.computeSecret(serverKeyExchangeSeen ? ephemeralPublicKey : serverPublicKey)
                                : dhAgreement.getAgreedSecret(serverDhPublic, true);
                    } catch (IOException ioe) {
                        this.taskError = (IOException)(new IOException( ioe.getMessage() )).initCause(ioe);
                        taskState = 2;
                        
                        if (HandshakeProtocol.debug != null && Debug.isOn( stringTable[0] ))
                            Debug.print( Debug.TRACE, stringTable[1] );
                    }
                }
                
                // Keys are derived only when a secret was obtained; state 1 then lets
                // advanceHandshake send Finished.
                if (preMaster != null) {
                    calculateKeys( preMaster, null );
                    taskState = 1;
                }
            }
        }
    }

	/**
	 * Delegated key manager lookup for the client certificate. It chooses an alias for the
	 * requested key types and issuers, then keeps the alias's chain and private key for
	 * advanceHandshake.
	 */
	class ClientCertificateSelector extends AsyncTask implements Runnable {
        private X509Certificate[] certificateChain;
        private PrivateKey privateKey;
        private String[] keyTypes;
        private X500Principal[] issuers;
        static final String tag;
        private boolean sigAlgMatched;
	    private String sigAlgName;
        
        private static final String[] stringTable;
        static
        {
        	tag = decodeWithKey("", 48, 110, 55, 27, 98);
        	String[] s = new String[4];
        	for (int index = 0; index < s.length; index++) {
        		s[index] = decodeWithKey("", 48, 110, 55, 27, 98);
        	}
        	stringTable = s;
        }

        ClientCertificateSelector(String[] keyTypes, X500Principal[] issuers) throws IOException {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        @Override
        public void run() {
            if (taskState == 0) {
                X509ExtendedKeyManager km = sslContext.getKeyManager();
                // A null alias leaves the chain and key null, yet the task still completes, so an
                // empty Certificate message or a warning follows.
                String alias = km.chooseClientAlias(keyTypes, issuers, null);

                if (alias != null) {
                    certificateChain = km.getCertificateChain( alias );
                    PublicKey publicKey = certificateChain[0].getPublicKey();

                    if (publicKey instanceof ECPublicKey) {
                        if (!CurveUtil.isSupported(CurveUtil.getCurveId(((ECPublicKey) publicKey).getParams()))) {
                            // the curve check has no effect here
                        }
                                              
                        // For EC keys, the upper-cased signature algorithm name of the leaf is
                        // compared by substring for requested types 66 and 65. The scan also ends
                        // at a type-64 entry whose name contains the text tested for type 66.
                        sigAlgName = certificateChain[0].getSigAlgName().toUpperCase();

                        // compare the certificate's signature algorithm with the requested certificate types
                        for (int i = 0; i < certificateRequest.certTypes.length
                                && (certificateRequest.certTypes[i] != 64 || !sigAlgName.contains( stringTable[1] )); i++) {
                            if (certificateRequest.certTypes[i] == 66 && sigAlgName.contains( stringTable[1] )) {
                                sigAlgMatched = true;
                                break;
                            }
                            if (certificateRequest.certTypes[i] == 65 && sigAlgName.contains( stringTable[3] )) {
                                sigAlgMatched = true;
                                break;
                            }
                        }
                        if (sigAlgMatched && HandshakeProtocol.debug != null && Debug.isOn( stringTable[0] )) {
                            System.out.println( stringTable[2] );
                        }
                    }

                    privateKey = km.getPrivateKey( alias );

                    // The key is also stored in the session as the local private key.
                    session.setLocalPrivateKey( privateKey );
                }
                taskState = 1;
            }
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        /**
         * Null if no alias was chosen or the task has not yet run.
         */
        public X509Certificate[] getCertificateChain() {
            return certificateChain;
        }
        
        public boolean isSigAlgMatched() {
            return sigAlgMatched;
        }
        
        public String getSigAlgName() {
            return sigAlgName;
        }
    }
}
