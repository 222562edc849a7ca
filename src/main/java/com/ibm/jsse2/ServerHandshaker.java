/*
 * Runs the server side of an SSL/TLS handshake. processMessage takes each client handshake message
 * by type, moves the state forward, and hands it to a handler. processClientHello picks the
 * version, the session and the cipher suite, then writes the server flight: ServerHello,
 * Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone. When delegatedTasks is
 * set, costly steps become AsyncTask objects in the inherited tasks map, and asyncState records
 * where the flight paused; advanceHandshake resumes it and getHandshakeStatus tells the engine
 * whether to wrap, unwrap or run a task. CertificateVerify and Finished checks that need the
 * master secret before it exists are parked in pendingTasks and run later; trySuite fills the key
 * fields that the message builders read.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

/**
 * Reads and writes many fields inherited from HandshakeProtocol (state, asyncState, tasks, conn,
 * session, input, output, keyExchange, cipherSuite, protocolVersion), so changes to their meaning
 * there affect every path here.
 */
final class ServerHandshaker extends HandshakeProtocol
{
	/**
	 * Set by the second pass of trySuite for RSA suites once an ephemeral RSA key pair exists.
	 * When true, the flight sends an RSA ServerKeyExchange and then switches serverPrivateKey to
	 * the ephemeral private key.
	 */
	private boolean needRsaKeyExchange = false;

	/**
	 * Set true once a client certificate is stored and cleared when CertificateVerify is
	 * processed. processFinished sends a fatal alert 40 if it is still true, so a client that sent
	 * a certificate must also send CertificateVerify.
	 */
	private boolean certificateVerifyPending = false;

	/**
	 * Chain picked by loadServerKeyForAlgorithm, or null for anonymous suites; the flight throws a
	 * RuntimeException if it is null for a non-anonymous suite or set for an anonymous one.
	 */
	private X509Certificate[] serverCertChain;

	/**
	 * Private key matching serverCertChain[0]; signs key exchange messages and is passed to
	 * RsaClientKeyExchange, after possibly being replaced by ephemeralPrivateKey.
	 */
	private PrivateKey serverPrivateKey;

	/**
	 * Ephemeral RSA pair from the context's ephemeral key cache, filled by generateKeyPair and
	 * cleared at the start of each trySuite call.
	 */
	private PrivateKey ephemeralPrivateKey;

	private PublicKey ephemeralPublicKey;

	/**
	 * Built by createDhKeyGenerator for DHE and DH_anon suites; the ServerKeyExchange carries its
	 * public value and computeDhSharedSecret later combines it with the client's public key.
	 */
	private DhKeyAgreement dhKeyGenerator;

	/**
	 * Either an ephemeral generator from selectEcCurve or a static one from the certificate key
	 * pair via createStaticEcdhKeyGenerator.
	 */
	private EcdhKeyAgreement ecdhKeyGenerator;

	/**
	 * Elliptic curves extension from the ClientHello, or null when the client sent none; it limits
	 * curve choice in selectEcCurve and EC certificate choice in loadServerKeyForAlgorithm.
	 */
	private CurveUtil namedCurves;

	/**
	 * Passed to CurveUtil.selectCurve only for TLS 1.2 or later with a nonzero suite B profile and
	 * a client curves extension.
	 */
	protected int curveSelectionHint = -1;

	/**
	 * Chosen in trySuite for DHE_DSS and ECDHE_ECDSA under TLS 1.2 or later and passed into the
	 * signed ServerKeyExchange messages.
	 */
	SignatureAlgorithm signatureAlgorithm;

	/**
	 * Version offered in the ClientHello, kept apart from the negotiated protocolVersion because
	 * the RSA ClientKeyExchange and calculateKeys are given the client's version.
	 */
	private ProtocolVersion clientVersion;

	/**
	 * Compared with SSLEngineImpl.CLIENT_AUTH_NONE, WANT and NEED. It decides whether a
	 * CertificateRequest is sent, whether a Certificate message is accepted, and whether an empty
	 * client chain is fatal.
	 */
	private byte clientAuthMode;

	/**
	 * Holds CertificateVerifyTask and FinishedTask objects that must wait for the master secret;
	 * they are drained by advanceHandshake in asyncState 19 and by getHandshakeStatus.
	 */
	private HashMap pendingTasks = new HashMap<>();

	/**
	 * The DH size policy fields below are set once by the static initializer from a system
	 * property; createDhKeyGenerator checks default size first, then matched size, then an
	 * explicit dhKeySize.
	 */
	private static boolean useMatchedDhKeySize;

	private static boolean useDefaultDhKeySize;

	private static int dhKeySize;

	SignatureAlgorithm clientSignatureAlgorithms;

	final boolean enabledFlag = true;

	final boolean disabledFlag = false;

	/**
	 * True when this handshake runs over an existing connection. It selects the renegotiation
	 * checks in processClientHello and the certificate hash comparison in
	 * processClientCertificate.
	 */
	private boolean renegotiating;

	/**
	 * Table of messages, debug option names, key algorithm names and task keys, read by index
	 * throughout and filled by the static initializer near the end of the class.
	 */
	private static final String[] stringTable;

	/**
	 * Delegated task queued after a DH ClientKeyExchange; running it derives the session keys from
	 * the premaster secret.
	 */
	class DhKeyTask extends AsyncTask implements Runnable
	{
		SecretKey premasterSecret;

		ProtocolVersion protocolVersion;

		static final String label;

		/**
		 * XORs each character of the literal with a key that repeats every five positions and
		 * interns the result; the other task labels are built the same way with their own keys.
		 */
		static
		{
			char[] chars = "".toCharArray();
			int index = 0;
			while (index < chars.length)
			{
				int key;
				switch (index % 5)
				{
				case 0:
					key = 94;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 87;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			label = new String(chars).intern();
		}

		public DhKeyTask(SecretKey premasterSecret,
				ProtocolVersion protocolVersion)
		{
			this.premasterSecret = premasterSecret;
			this.protocolVersion = protocolVersion;
		}

		@Override
		public void run()
		{
			// taskState 0 means not yet run; the guard makes a repeated run a no-op, and setting 1
			// lets the engine see the task as done.
			if (taskState == 0)
			{
				calculateKeys(premasterSecret, clientVersion);
				taskState = 1;
			}
		}
	}

	/**
	 * Same role as DhKeyTask, queued after an ECDH or ECDHE ClientKeyExchange.
	 */
	class EcdhKeyTask extends AsyncTask implements Runnable
	{
		SecretKey premasterSecret;

		ProtocolVersion protocolVersion;

		static final String label;

		static
		{
			char[] chars = "".toCharArray();
			int index = 0;
			while (index < chars.length)
			{
				int key;
				switch (index % 5)
				{
				case 0:
					key = 53;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 121;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			label = new String(chars).intern();
		}

		public EcdhKeyTask(SecretKey premasterSecret,
				ProtocolVersion protocolVersion)
		{
			this.premasterSecret = premasterSecret;
			this.protocolVersion = protocolVersion;
		}

		@Override
		public void run()
		{
			if (taskState == 0)
			{
				calculateKeys(premasterSecret, clientVersion);
				taskState = 1;
			}
		}
	}

	/**
	 * Delegated form of the new-session branch of processClientHello. It negotiates the suite,
	 * creates and registers the SSLSessionImpl, and queues an AcceptedIssuersTask when a
	 * CertificateRequest will follow; the ServerHello is kept so advanceHandshake can complete and
	 * write it.
	 */
	class SessionTask extends AsyncTask implements Runnable
	{
		private HandshakeMessage.ClientHello clientHello;

		private HandshakeMessage.ServerHelloMessage serverHello;

		private ProtocolVersion version;

		static final String label;

		private static final String acceptedIssuersKey;

		static
		{
			// Two entries are built with the same key: the first is the tasks-map key for the
			// accepted-issuers task, the second this class's label.
			String[] decoded = new String[2];
			for (int entry = 0; entry < decoded.length; entry++)
			{
				char[] chars = "".toCharArray();
				int index = 0;
				while (index < chars.length)
				{
					int key;
					switch (index % 5)
					{
					case 0:
						key = 5;
						break;
					case 1:
						key = 78;
						break;
					case 2:
						key = 22;
						break;
					case 3:
						key = 100;
						break;
					default:
						key = 33;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				}
				decoded[entry] = new String(chars).intern();
			}
			acceptedIssuersKey = decoded[0];
			label = decoded[1];
		}

		SessionTask(HandshakeMessage.ClientHello clientHello,
				HandshakeMessage.ServerHelloMessage serverHello,
				ProtocolVersion version)
		{
			this.clientHello = clientHello;
			this.serverHello = serverHello;
			this.version = version;
		}

		@Override
		public void run()
		{
			// On IOException from negotiateCipherSuite, for example when no suite fits, the error
			// is stored with taskState 2 for whoever checks the task instead of being thrown from
			// run.
			if (taskState == 0)
			{
				try
				{
					negotiateCipherSuite(clientHello, version);
					session = new SSLSessionImpl(protocolVersion,
							cipherSuite,
							SignatureAlgorithm.getSupportedAlgorithms(algorithmConstraints),
							sslContext.getSecureRandom(),
							conn.getPeerHost(),
							conn.getPeerPort());
					conn.setHandshakeSession(session);

					taskState = 1;

					// Same condition under which advanceHandshake later builds a
					// CertificateRequest and waits on an accepted-issuers task, so the issuer list
					// is fetched only when a request will be sent.
					if (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE
							&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
							&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
					{
						AcceptedIssuersTask task = new AcceptedIssuersTask();
						tasks.put(acceptedIssuersKey, task);
					}
				}
				catch (IOException ex)
				{
					this.taskError = ex;
					taskState = 2;
				}
			}
		}

		public HandshakeMessage.ServerHelloMessage getServerHello()
		{
			return serverHello;
		}
	}

	/**
	 * Fetches the trust manager's accepted issuers for the CertificateRequest; advanceHandshake
	 * returns HS_NEED_TASK until this task's state is 1.
	 */
	class AcceptedIssuersTask extends AsyncTask implements Runnable
	{
		private X509Certificate[] acceptedIssuers;

		static final String label;

		static
		{
			char[] chars = "".toCharArray();
			int index = 0;
			while (index < chars.length)
			{
				int key;
				switch (index % 5)
				{
				case 0:
					key = 113;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 122;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			label = new String(chars).intern();
		}

		@Override
		public void run()
		{
			if (taskState == 0)
			{
				acceptedIssuers = sslContext.getX509TrustManager().getAcceptedIssuers();
				taskState = 1;
			}
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return acceptedIssuers;
		}
	}

	/**
	 * Delegated trust check of a client certificate chain, queued by processClientCertificate.
	 */
	class ClientCertVerifyTask extends AsyncTask implements Runnable
	{
		private X509Certificate[] peerCertChain;

		static final String label;

		private static final String[] stringTable;

		/**
		 * The label and seven table entries all use the same five-value key.
		 */
		static
		{
			char[] labelChars = "".toCharArray();
			int labelIndex = 0;
			while (labelIndex < labelChars.length)
			{
				int key;
				switch (labelIndex % 5)
				{
				case 0:
					key = 96;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 4;
					break;
				}
				labelChars[labelIndex] = (char) (labelChars[labelIndex] ^ key);
				labelIndex++;
			}
			label = new String(labelChars).intern();

			String[] stringArray = new String[7];
			for (int entry = 0; entry < stringArray.length; entry++)
			{
				char[] chars = "".toCharArray();
				int index = 0;
				while (index < chars.length)
				{
					int key;
					switch (index % 5)
					{
					case 0:
						key = 96;
						break;
					case 1:
						key = 49;
						break;
					case 2:
						key = 18;
						break;
					case 3:
						key = 19;
						break;
					default:
						key = 4;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				}
				stringArray[entry] = new String(chars).intern();
			}
			stringTable = stringArray;
		}

		public ClientCertVerifyTask(X509Certificate[] peerCertChain)
		{
			this.peerCertChain = peerCertChain;
		}

		@Override
		public void run()
		{
			if (taskState == 0)
			{
				X509TrustManager tm = sslContext.getX509TrustManager();

				try
				{
					PublicKey publicKey = peerCertChain[0].getPublicKey();

					String authType;

					// The leaf key's class picks the authType passed to the trust manager: RSA
					// keys use entry 6, DSA keys entry 1, any other key entry 3.
					if (publicKey instanceof RSAPublicKey)
						authType = stringTable[6];
					else if (publicKey instanceof DSAPublicKey)
						authType = stringTable[1];
					else
						authType = stringTable[3];

					((CustomTrustManager) tm).checkClientTrusted(peerCertChain, authType, conn);

					taskState = 1;
				}
				catch (CertificateException ce)
				{
					// The exception message is mapped to a TLS alert: 45 certificate_expired if it
					// contains entry 0 or 2, 44 certificate_revoked for entry 5, otherwise 46
					// certificate_unknown.
					if (Debug.isOn(stringTable[4]))
					{
						Debug.println(Debug.out, ce.toString());
					}

					try
					{
						String message = ce.getMessage();

						if (message != null)
						{
							if (message.contains(stringTable[0])
									|| message.contains(stringTable[2]))
								conn.fatal((byte) 45, ce);

							if (message.contains(stringTable[5]))
								conn.fatal((byte) 44, ce);
						}
						conn.fatal((byte) 46, ce);
					}
					catch (IOException ie)
					{
						/* The exception stored below is reported instead. */
					}
					// The task ends in state 2 with an IOException wrapping the
					// CertificateException, whatever happened with the alert.
					taskState = 2;
					taskError = (IOException) new IOException(ce.getMessage())
							.initCause(ce);
				}
			}
		}
	}

	/**
	 * Checks a client's CertificateVerify later, once the master secret exists. The constructor
	 * keeps the MD5 and SHA-1 digest objects from the handshake hash and an explicit copy of the
	 * buffered handshake bytes taken when the message arrived, so later messages appended to the
	 * buffer do not enter the check.
	 */
	class CertificateVerifyTask
	{

		private HandshakeMessage.CertificateVerifyMessage certificateVerifyMessage;

		private MessageDigest md5Digest;

		private MessageDigest sha1Digest;

		private byte[] handshakeMessages;

		private PublicKey peerPublicKey;

		static final String label;

		static
		{
			char[] chars = "".toCharArray();
			int index = 0;
			while (index < chars.length)
			{
				int key;
				switch (index % 5)
				{
				case 0:
					key = 117;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 57;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			label = new String(chars).intern();
		}

		CertificateVerifyTask(
				HandshakeMessage.CertificateVerifyMessage certificateVerifyMessage,
				HandshakeHash hashes, PublicKey peerPublicKey)
		{
			this.certificateVerifyMessage = certificateVerifyMessage;
			this.peerPublicKey = peerPublicKey;
			md5Digest = hashes.getMd5();
			sha1Digest = hashes.getSha();
			byte[] messages = hashes.getBytes();
			// With no buffered bytes, handshakeMessages stays null and is passed to
			// verifyWithDigests as is.
			if (messages != null)
			{
				handshakeMessages = new byte[hashes.getBytes().length];
				System.arraycopy(hashes.getBytes(),
						0,
						handshakeMessages,
						0,
						messages.length);
			}
		}

		/**
		 * Reads session.getMasterSecret(), so it must run after key calculation; any
		 * GeneralSecurityException counts as a failed check, and the caller sends alert 42
		 * bad_certificate.
		 */
		boolean verify()
		{
			try
			{
				return certificateVerifyMessage.verifyWithDigests(protocolVersion,
						md5Digest,
						sha1Digest,
						handshakeMessages,
						peerPublicKey,
						session.getMasterSecret());
			}
			catch (GeneralSecurityException e)
			{
				return false;
			}
		}
	}

	/**
	 * Checks the client's Finished later, for the delegated case where the master secret was not
	 * ready when the message arrived.
	 */
	class FinishedTask
	{
		private HandshakeMessage.FinishedMessage finishedMessage;

		static final String label;

		static
		{
			char[] chars = "".toCharArray();
			int index = 0;
			while (index < chars.length)
			{
				int key;
				switch (index % 5)
				{
				case 0:
					key = 49;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 103;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			label = new String(chars).intern();
		}

		FinishedTask(HandshakeMessage.FinishedMessage finishedMessage)
		{
			this.finishedMessage = finishedMessage;
		}

		/**
		 * Stores the client verify data on the connection before checking it, for later
		 * renegotiation info; sender value 1 is the client side, while the server's own Finished
		 * is built with 2.
		 */
		boolean verify()
		{

			conn.setClientVerifyData(finishedMessage.getVerifyData());
			return finishedMessage.verify(handshakeDigest,
					1,
					session.getMasterSecret());
		}

	}

	ServerHandshaker(ConnectionContext connectionState,
			ContextConfig contextConfig, ProtocolList enabledProtocols,
			byte clientAuthMode, boolean renegotiating)
	{
		// The base class is told that client authentication is requested unless the mode is
		// CLIENT_AUTH_NONE.
		super(connectionState,
				contextConfig,
				enabledProtocols,
				(clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE),
				false);
		this.clientAuthMode = clientAuthMode;
		this.renegotiating = renegotiating;
	}

	/**
	 * The new mode applies to checks made after the call, such as CertificateRequest and
	 * processFinished.
	 */
	void setClientAuthMode(byte clientAuthMode)
	{
		this.clientAuthMode = clientAuthMode;
	}

	@Override
	void processMessage(byte handshakeType, int messageLen) throws IOException
	{
		// Order check: a message type not above the current state is rejected, except
		// CertificateVerify (15) and any message while state is 16. For example, after
		// ClientKeyExchange state is 16, so a following CertificateVerify is accepted.
		if (state >= handshakeType && state != 16
				&& handshakeType != 15)
			throw new SSLProtocolException(stringTable[64] + state
					+ stringTable[62] + handshakeType);

		switch (handshakeType)
		{
		case 1:
			HandshakeMessage.ClientHello clientHello = null;

			try
			{
				clientHello = new HandshakeMessage.ClientHello(input, messageLen);

			}
			catch (SSLProtocolException e)
			{
				// A ClientHello that fails to parse is answered with alert 50 decode_error.
				conn.fatal((byte) 50, e.getMessage());
			}

			processClientHello(clientHello);
			break;

		case 11:
			// A client Certificate message when no client authentication was requested gets alert
			// 10 unexpected_message.
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NONE)
				conn.fatal((byte) 10, stringTable[59]);
			processClientCertificate(new HandshakeMessage.CertificateMessage(input));
			break;

		case 15:
			processCertificateVerify(new HandshakeMessage.CertificateVerifyMessage(input,
					SignatureAlgorithm.getSupportedAlgorithms(algorithmConstraints),
					protocolVersion));
			break;

		case 16:
			SecretKey preMasterSecret;
			// RSA suites get the premaster from the RsaClientKeyExchange built with
			// serverPrivateKey, which may already be the ephemeral key; DH and ECDH suites compute
			// it from the client's public value.
			switch (keyExchange)
			{
			case K_RSA:
			case K_RSA_EXPORT:
				preMasterSecret = decryptPremasterSecret(new RsaClientKeyExchange(protocolVersion,
						clientVersion,
						CryptoUtil.getSecureRandom(),
						input,
						messageLen,
						serverPrivateKey));
				break;

			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				preMasterSecret = computeDhSharedSecret(new DhClientKeyExchange(input));
				// In delegated mode the key task is queued under entry 53 (DH) or 57 (ECDH);
				// processCertificateVerify looks up these keys to learn whether key derivation is
				// still pending.
				if (delegatedTasks == true)
				{
					DhKeyTask sharedSecretTask = new DhKeyTask(preMasterSecret,
							clientVersion);
					tasks.put(stringTable[53], sharedSecretTask);
					if (Debug.isOn(stringTable[16]))
						Debug.println(Debug.out, stringTable[60]);
				}
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				preMasterSecret = computeEcdhSharedSecret(new EcdhClientKeyExchange(input));
				if (delegatedTasks == true)
				{
					EcdhKeyTask sharedSecretTask = new EcdhKeyTask(preMasterSecret,
							clientVersion);
					tasks.put(stringTable[57], sharedSecretTask);
					if (Debug.isOn(stringTable[16]))
						Debug.println(Debug.out, stringTable[63]);
				}
				break;

			default:
				throw new SSLProtocolException(stringTable[61] + keyExchange);
			}
			calculateKeys(preMasterSecret, clientVersion);
			break;

		case 20:
			processFinished(new HandshakeMessage.FinishedMessage(protocolVersion,
					input,
					cipherSuite));
			break;

		default:
			throw new SSLProtocolException(stringTable[58] + handshakeType);
		}

		// State only moves forward. A CertificateVerify that arrives while state is below 15 sets
		// state to 17, past ClientKeyExchange; in the usual order state is already 16 and stays.
		if (state < handshakeType)
		{
			if (handshakeType == 15)
			{
				state = handshakeType + 2;
			}
			else
			{
				state = handshakeType;
			}
		}
	}

	private void processClientHello(HandshakeMessage.ClientHello clientHello)
			throws IOException
	{
		if (debug != null && Debug.isOn(stringTable[3]))
		{
			clientHello.print(System.out);
		}

		input.digestNow();
		HandshakeMessage.ServerHelloMessage serverHello = new HandshakeMessage.ServerHelloMessage();

		clientVersion = clientHello.clientVersion;

		// Version choice: a client version below the enabled minimum is refused, one above the
		// enabled maximum is lowered to it, and any other is used as offered.
		if (clientVersion.value < enabledProtocols.min.value)
			throw new SSLHandshakeException(stringTable[47]
					+ clientVersion + stringTable[37]);
		ProtocolVersion selectedVersion;
		if (clientVersion.value <= enabledProtocols.max.value)
			selectedVersion = clientVersion;
		else
			selectedVersion = enabledProtocols.max;

		setVersion(selectedVersion);
		serverHello.protocolVersion = protocolVersion;

		clientRandom = clientHello.random;
		serverRandom = new HelloRandom(sslContext.getSecureRandom());
		serverHello.random = serverRandom;
		boolean secureRenegotiation;
		// First handshake: secure renegotiation is decided from the SCSV or an empty
		// renegotiation_info and stored on the connection for later renegotiations. Without it,
		// renegotiationInfoPolicy values other than 0 and 1 end the handshake with alert 40.
		if (!renegotiating)
		{
			secureRenegotiation = isSecureRenegotiation(clientHello);
			conn.setSecureRenegotiation(secureRenegotiation);

			if (secureRenegotiation)
			{
				serverHello.extensions.add(RenegotiationInfoExtension.EMPTY);
			}
			else if (renegotiationInfoPolicy != 0
					&& renegotiationInfoPolicy != 1)
			{
				if (debug != null && Debug.isOn(stringTable[3]))
				{
					System.out
							.println(stringTable[50]);
				}
				conn.fatal((byte) 40,
						stringTable[42]);
			}
			else if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[30]);
			}
		}
		else
		{
			// renegotiationPolicy 3 refuses renegotiation. On TLS 1.0 or later a no_renegotiation
			// warning (100) comes before the fatal handshake_failure; older versions get only the
			// fatal alert.
			if (renegotiationPolicy == 3)
			{
				if (protocolVersion.value >= ProtocolVersion.TLS10.value)
				{
					conn.warning((byte) 100);
					conn.fatal((byte) 40, stringTable[33]);
				}
				else
				{
					conn.fatal((byte) 40, stringTable[33]);
				}
			}

			secureRenegotiation = conn.isSecureRenegotiation();
			// With secure renegotiation established, a renegotiating ClientHello must not carry
			// the SCSV. The server checks the renegotiation info and echoes both saved verify data
			// values in its own extension.
			if (secureRenegotiation)
			{
				if ((clientHello.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)))
				{
					if (debug != null && Debug.isOn(stringTable[3]))
					{
						System.out
								.println(stringTable[26]);
					}
					conn.fatal((byte) 40, stringTable[26]);
				}
				verifyRenegotiationInfo(clientHello);

				serverHello.extensions.add(new RenegotiationInfoExtension(conn.getClientVerifyData(),
						conn.getServerVerifyData()));
			}
			else if (renegotiationPolicy != 0)
			{
				if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)
						|| (clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO)) != null)
				{
					conn.fatal((byte) 40, stringTable[46]);
				}

				if (debug != null && Debug.isOn(stringTable[3]))
				{
					System.out
							.println(stringTable[36]);
				}
			}
			else
			{
				if (debug != null && Debug.isOn(stringTable[3]))
				{
					System.out
							.println(stringTable[29]);
				}
				if (protocolVersion.value >= ProtocolVersion.TLS10.value)
				{
					conn.warning((byte) 100);
					conn.fatal((byte) 40, stringTable[49]);
				}
				else
				{
					conn.fatal((byte) 40, stringTable[49]);
				}
			}
		}

		// From here session is either a cached session that passes every resumption check or,
		// later, a new one.
		session = null;

		// Resumption is dropped when the cached session is missing or not rejoinable, has another
		// protocol version, lacks a verified peer under NEED mode, or has a suite not negotiable
		// or not offered now. During insecure renegotiation these outcomes call
		// sendHandshakeFailure or sendNoRenegotiationAlert, which log or abort by policy.
		if (clientHello.sessionId.length() != 0)
		{
			SessionCache cache = (SessionCache) sslContext
					.engineGetServerSessionContext();

			SSLSessionImpl requestedSession = cache.get(clientHello.sessionId.getId());

			if (requestedSession == null)
			{
				resumingSession = false;
				if (renegotiating && !secureRenegotiation)
				{
					if (debug != null && Debug.isOn(stringTable[3]))
					{
						System.out
								.println(stringTable[40]);
					}

					sendHandshakeFailure();
				}
			}

			// During insecure renegotiation, asking for a session other than the connection's
			// current one is refused.
			if (!clientHello.sessionId.equals(conn.getSessionId()))
			{
				if (renegotiating && !secureRenegotiation)
				{
					requestedSession = null;
					resumingSession = false;

					if (debug != null && Debug.isOn(stringTable[3]))
					{
						System.out
								.println(stringTable[32]);
					}
					sendHandshakeFailure();
				}
			}

			if (requestedSession != null)
			{
				resumingSession = (requestedSession.isRejoinable());
				if (resumingSession && (requestedSession.getProtocolVersion() != protocolVersion))
				{

					if (renegotiating && !secureRenegotiation
							&& debug != null
							&& Debug.isOn(stringTable[3]))
					{
						System.out
								.println(stringTable[25]);
					}

					resumingSession = false;
				}

				if (resumingSession && clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED)
				{
					try
					{
						// SSLSession.getPeerPrincipal throws SSLPeerUnverifiedException when no
						// peer was authenticated, so such a session cannot be resumed under NEED
						// mode.
						requestedSession.getPeerPrincipal();
					}
					catch (SSLPeerUnverifiedException failedException)
					{
						if (renegotiating && !secureRenegotiation
								&& debug != null
								&& Debug.isOn(stringTable[3]))
						{
							System.out
									.println(stringTable[45]);
						}
						resumingSession = false;
					}
				}

				if (resumingSession)
				{
					CipherSuite cipherSuite = requestedSession
							.getSuite();
					if (isNegotiable(cipherSuite)
							&& clientHello.getCipherSuites()
									.contains(cipherSuite))
					{
						if (renegotiating && !secureRenegotiation)
						{
							if (debug != null && Debug.isOn(stringTable[3]))
							{
								System.out
										.println(stringTable[28]);
							}

							sendNoRenegotiationAlert();
						}
						setCipherSuite(cipherSuite);
					}
					else
					{

						if (renegotiating && !secureRenegotiation
								&& debug != null
								&& Debug.isOn(stringTable[3]))
						{
							System.out
									.println(stringTable[35]);
						}

						resumingSession = false;
					}
				}

				if (resumingSession)
				{
					session = requestedSession;

					if (debug != null
							&& (Debug.isOn(stringTable[3]) || Debug
									.isOn(stringTable[48])))
					{
						System.out.println(stringTable[39]
								+ session);
					}
				}
				else if (renegotiating && !secureRenegotiation)
				{
					if (debug != null && Debug.isOn(stringTable[3]))
					{
						System.out
								.println(stringTable[31]);
					}
					sendHandshakeFailure();
				}
			}
		}
		else
		{
			if (renegotiating && !secureRenegotiation)
			{
				if (debug != null && Debug.isOn(stringTable[3]))
				{
					System.out
							.println(stringTable[24]);
				}
				sendHandshakeFailure();
			}
		}

		if (session == null)
		{
			// A new session is needed; with enableNewSession false the handshake fails here.
			if (!enableNewSession)
			{
				throw new SSLException(stringTable[44]);
			}

			namedCurves = (CurveUtil) clientHello.extensions.get(ExtensionType.ELLIPTIC_CURVES);

			// For TLS 1.2 or later, a signature_algorithms extension that is empty or has nothing
			// allowed by algorithmConstraints fails the handshake; an absent extension leaves the
			// peer algorithms unset.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{

				SignatureAlgorithmsExtension signatureAlgorithmsExtension = (SignatureAlgorithmsExtension) clientHello.extensions
						.get(ExtensionType.SIGNATURE_ALGORITHMS);

				if (signatureAlgorithmsExtension != null)
				{
					Collection requestedSignatureSchemes = signatureAlgorithmsExtension
							.getAlgorithms();

					if (requestedSignatureSchemes == null
							|| requestedSignatureSchemes.isEmpty())
					{

						throw new SSLHandshakeException(stringTable[34]);
					}
					Collection activeSignatureSchemes = SignatureAlgorithm.getPermittedAlgorithms(algorithmConstraints,
							requestedSignatureSchemes);

					if (activeSignatureSchemes.isEmpty())
					{
						throw new SSLHandshakeException(stringTable[27]);
					}
					setPeerSignatureAlgorithms(activeSignatureSchemes);
				}
			}
			// In delegated mode, suite negotiation, session creation and the whole server flight
			// move to SessionTask and advanceHandshake; asyncState 2 makes advanceHandshake write
			// the ServerHello once the task completes.
			if (delegatedTasks == true)
			{
				SessionTask sessionTask = new SessionTask(clientHello,
						serverHello,
						selectedVersion);
				tasks.put(stringTable[12], sessionTask);
				asyncState = 2;
				if (Debug.isOn(stringTable[16]))
					Debug.println(Debug.out, stringTable[38]);
				return;
			}

			negotiateCipherSuite(clientHello, selectedVersion);

			session = new SSLSessionImpl(protocolVersion,
					cipherSuite,
					SignatureAlgorithm.getSupportedAlgorithms(algorithmConstraints),
					sslContext.getSecureRandom(),
					conn.getPeerHost(),
					conn.getPeerPort());
			conn.setHandshakeSession(session);
			session.setSuite(cipherSuite);
			session.setLocalPrivateKey(serverPrivateKey);
		}

		// For a resumed session this returns the cached id, which is the id the client asked for.
		serverHello.cipherSuite = cipherSuite;
		serverHello.sessionId = session.getSessionId();
		serverHello.compression = session.getCompression();

		if (debug != null && Debug.isOn(stringTable[3]))
		{
			serverHello.print(System.out);
			System.out.println(stringTable[21]
					+ session.getSuite());
		}
		serverHello.write(output);

		// Abbreviated handshake: the server sends ChangeCipherSpec and Finished right after
		// ServerHello, using the cached master secret; false means the client's Finished comes
		// afterwards. In delegated mode ServerFlightTask takes over and asyncState 3 resumes the
		// flow.
		if (resumingSession)
		{
			if (delegatedTasks == true)
			{

				HandshakeProtocol.ServerFlightTask serverFlightTask = new HandshakeProtocol.ServerFlightTask(session.getMasterSecret());
				tasks.put(stringTable[15],
						serverFlightTask);
				asyncState = 3;
				if (Debug.isOn(stringTable[16]))
					Debug.println(Debug.out,
							stringTable[43]);
			}
			else
			{
				calculateConnectionKeys(session.getMasterSecret());
				sendChangeCipherAndFinish(false);
			}

			return;
		}

		// Non-anonymous suites send the certificate chain chosen by trySuite and record it as the
		// session's local certificates.
		if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
		{
			if (serverCertChain == null)
				throw new RuntimeException(stringTable[6]);
			HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(serverCertChain);

			session.setLocalCertificates(serverCertChain);

			if (debug != null && Debug.isOn(stringTable[3]))
			{
				certificateMessage.print(System.out);
			}

			certificateMessage.write(output);
		}
		else
		{
			if (serverCertChain != null)
				throw new RuntimeException(stringTable[18]);
		}

		HandshakeMessage.ServerKeyExchangeMessage keyExchangeMsg;

		// RSA suites send ServerKeyExchange only with an ephemeral key. RSA_EXPORT also sends it
		// when the certificate key exceeds 512 bits, e.g. a 1024-bit certificate key gives 1024 >
		// 512. Static ECDH and Kerberos suites send none.
		switch (keyExchange)
		{
		case K_RSA:
		case K_RSA_FIPS:

			if (needRsaKeyExchange)
			{
				try
				{
					keyExchangeMsg = new HandshakeMessage.RsaKeyExchangeMessage(ephemeralPublicKey,
							serverPrivateKey,
							clientRandom,
							serverRandom,
							sslContext.getSecureRandom());
					// Signing above uses the certificate key; only afterwards is serverPrivateKey
					// replaced, so ClientKeyExchange is decrypted with the ephemeral key.
					serverPrivateKey = ephemeralPrivateKey;
				}
				catch (GeneralSecurityException e)
				{
					throwSSLException(stringTable[11], e);
					keyExchangeMsg = null;
				}
			}
			else
			{
				keyExchangeMsg = null;
			}
			break;

		case K_RSA_EXPORT:
			if (needRsaKeyExchange
					|| (CryptoUtil.getKeySize(serverCertChain[0].getPublicKey()) > 512))
			{
				try
				{
					keyExchangeMsg = new HandshakeMessage.RsaKeyExchangeMessage(ephemeralPublicKey,
							serverPrivateKey,
							clientRandom,
							serverRandom,
							sslContext.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;
				}
				catch (GeneralSecurityException e)
				{
					throwSSLException(stringTable[11], e);
					keyExchangeMsg = null;
				}
			}
			else
			{
				keyExchangeMsg = null;
			}
			break;

		case K_DHE_RSA:
		case K_DHE_DSS:
			try
			{
				keyExchangeMsg = new HandshakeMessage.DhKeyExchangeMessage(dhKeyGenerator,
						serverPrivateKey,
						clientRandom.randomBytes,
						serverRandom.randomBytes,
						sslContext.getSecureRandom(),
						signatureAlgorithm,
						protocolVersion);
			}
			catch (GeneralSecurityException e)
			{
				throwSSLException(stringTable[8], e);
				keyExchangeMsg = null;
			}
			break;

		case K_DH_ANON:

			keyExchangeMsg = new HandshakeMessage.DhKeyExchangeMessage(dhKeyGenerator,
					protocolVersion);
			break;

		case K_ECDH_RSA:
		case K_ECDH_ECDSA:

			keyExchangeMsg = null;
			break;

		case K_ECDHE_RSA:
		case K_ECDHE_ECDSA:
		case K_ECDH_ANON:

			try
			{
				keyExchangeMsg = new HandshakeMessage.EcdhKeyExchangeMessage(ecdhKeyGenerator,
						serverPrivateKey,
						clientRandom.randomBytes,
						serverRandom.randomBytes,
						sslContext.getSecureRandom(),
						signatureAlgorithm,
						protocolVersion);
			}
			catch (GeneralSecurityException e)
			{
				throwSSLException(stringTable[19], e);
				keyExchangeMsg = null;
			}
			break;

		case K_KRB5:
		case K_KRB5_EXPORT:

			keyExchangeMsg = null;
			break;

		default:
			throw new RuntimeException(stringTable[13] + keyExchange);
		}

		if (keyExchangeMsg != null)
		{

			if (debug != null && Debug.isOn(stringTable[3]))
				keyExchangeMsg.print(System.out);

			keyExchangeMsg.write(output);
		}

		// CertificateRequest is sent when client authentication is requested and the suite is not
		// anonymous or Kerberos. For TLS 1.2 the local signature algorithms and their hash set
		// must be non-empty, and the handshake hash is restricted to those hashes for the later
		// CertificateVerify.
		if (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_KRB5
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_KRB5_EXPORT)
		{

			Collection signatureSchemes = null;
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				signatureSchemes = getLocalSignatureAlgorithms();

				if (signatureSchemes.isEmpty())
				{
					throw new SSLHandshakeException(stringTable[41]);
				}

				Set hashAlgorithms = SignatureAlgorithm.getHashAlgorithms(signatureSchemes);

				if (hashAlgorithms.isEmpty())
				{
					throw new SSLHandshakeException(stringTable[41]);
				}

				handshakeDigest.restrictCertificateVerifyAlgorithms(hashAlgorithms);
			}

			X509Certificate[] accepted = sslContext.getX509TrustManager().getAcceptedIssuers();

			HandshakeMessage.CertificateRequestMessage certificateRequestInfo = new HandshakeMessage.CertificateRequestMessage(accepted,
					keyExchange,
					signatureSchemes,
					protocolVersion);

			if (debug != null && Debug.isOn(stringTable[3]))
			{
				certificateRequestInfo.print(System.out);
			}

			certificateRequestInfo.write(output);
		}
		else
		{
			// With no CertificateRequest under TLS 1.2, no CertificateVerify algorithm is kept in
			// the handshake hash.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				handshakeDigest.setCertificateVerifyAlg(null);
			}
		}

		HandshakeMessage.ServerHelloDoneMessage serverHelloDoneMessage = new HandshakeMessage.ServerHelloDoneMessage();

		if (debug != null && Debug.isOn(stringTable[3]))
			serverHelloDoneMessage.print(System.out);

		serverHelloDoneMessage.write(output);

		// The whole flight is written first and flushed once, after ServerHelloDone.
		output.flush();
	}

	/**
	 * Walks the client's suites in the order their collection yields them, in two passes. The
	 * first pass tries every supported suite with its normal keys; the second accepts only RSA
	 * with an ephemeral key pair and DH_anon. For example, a client offering ECDHE_ECDSA then RSA
	 * to a server with only an RSA key fails on ECDHE_ECDSA and picks RSA. NEED mode skips
	 * anonymous suites, and no match ends in alert 40.
	 */
	private void negotiateCipherSuite(
			HandshakeMessage.ClientHello clientHello,
			ProtocolVersion selectedProtocol) throws IOException
	{
		boolean firstPass = true;

		for (int i = 0; i <= 1; i++)
		{
			for (Iterator iter = clientHello.cipherSuites.iterator(); iter
						.hasNext();)
			{
				CipherSuite suite = (CipherSuite) iter.next();
				if (isSupported(suite, selectedProtocol))
				{
					if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED)
					{
						if (suite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
								|| suite.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
							continue;
					}

					if (trySuite(suite,
							firstPass,
							selectedProtocol))
						return;
				}
			}
			firstPass = false;
		}

		conn.fatal((byte) 40,
				stringTable[51]);
	}

	boolean trySuite(CipherSuite suite,
			boolean firstPass,
			ProtocolVersion selectedProtocol) throws IOException
	{
		if (debug != null && Debug.isOn(stringTable[3]))
		{
			debug.println(stringTable[73]);
		}

		// A resumed session already has its suite, so any suite is accepted at once.
		if (resumingSession)
			return true;
		if (!suite.isAvailable())
		{
			return (false);
		}
		CipherSuite.KeyExchangeAlgorithm keyExchange = suite.keyExchange;

		// Key fields are cleared so a failed earlier attempt leaves nothing behind for the suite
		// now tried.
		serverPrivateKey = null;
		serverCertChain = null;

		dhKeyGenerator = null;

		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;

		Collection signatureScheme = null;

		if (firstPass)
		{
			if (debug != null && Debug.isOn(stringTable[3]))
			{
				debug.println(stringTable[70]);
			}

			switch (keyExchange)
			{
			case K_RSA:
			case K_RSA_EXPORT:
			case K_DHE_RSA:
			case K_ECDHE_RSA:
				// RSA-authenticated suites load a key via entry 68; DHE_RSA then builds a DH
				// generator sized from that key, and ECDHE_RSA needs a usable curve.
				if (!loadServerKeyForAlgorithm(stringTable[68]))
					return (false);
				if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DHE_RSA)
					createDhKeyGenerator(suite.exportable, serverPrivateKey);
				else if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_ECDHE_RSA
						&& !selectEcCurve())
					return (false);
				break;

			case K_DHE_DSS:
				// For TLS 1.2 or later a DSS signature algorithm must be selected before the key
				// is loaded, or the suite is skipped.
				if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				{
					signatureAlgorithm = SignatureAlgorithm.selectAlgorithm(signatureScheme,
							stringTable[74],
							serverPrivateKey);
					if (signatureAlgorithm == null)
					{
						if (debug != null && Debug.isOn(stringTable[3]))
						{
							System.out
									.println(stringTable[71]
											+ suite);
						}
						return false;
					}
				}

				if (!loadServerKeyForAlgorithm(stringTable[74]))
					return (false);
				createDhKeyGenerator(suite.exportable, serverPrivateKey);
				break;

			case K_DH_ANON:
				createDhKeyGenerator(suite.exportable, null);
				break;

			// TLS 1.2 or later loads the key via entry 0, the same entry loadServerKeyForAlgorithm
			// treats as the EC key type; earlier versions use entry 69. The static generator then
			// uses the certificate's own key pair.
			case K_ECDH_RSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				{
					if (!loadServerKeyForAlgorithm(stringTable[0]))
						return (false);
				}
				else
				{
					if (!loadServerKeyForAlgorithm(stringTable[69]))
						return (false);
				}
				createStaticEcdhKeyGenerator();
				break;

			case K_ECDH_ECDSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				{
					if (!loadServerKeyForAlgorithm(stringTable[0]))
						return (false);
				}
				else
				{
					if (!loadServerKeyForAlgorithm(stringTable[75]))
						return (false);
				}
				createStaticEcdhKeyGenerator();
				break;

			case K_ECDHE_ECDSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				{
					if (!loadServerKeyForAlgorithm(stringTable[0]))
						return (false);
				}
				else
				{
					if (!loadServerKeyForAlgorithm(stringTable[75]))
						return (false);
				}

				if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				{
					signatureAlgorithm = SignatureAlgorithm.selectEcAlgorithm(signatureScheme,
							stringTable[72],
							serverPrivateKey);
					if (signatureAlgorithm == null)
					{
						if (debug != null && Debug.isOn(stringTable[3]))
						{
							System.out
									.println(stringTable[71]
											+ suite);
						}
						return false;
					}
				}
				if (!selectEcCurve())
					return (false);
				break;

			case K_ECDH_ANON:
				if (!selectEcCurve())
					return (false);
				break;

			default:
				throw new RuntimeException(stringTable[67] + suite);
			}
		}
		else
		{
			// Second pass: RSA suites succeed only with a key loaded via entry 74 and a cached
			// ephemeral pair; DH_anon needs nothing loaded; any other suite is rejected.
			if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA
					|| keyExchange == CipherSuite.KeyExchangeAlgorithm.K_RSA_EXPORT
					|| keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON)
			{
				if (keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DH_ANON)
				{
					createDhKeyGenerator(suite.exportable, null);
				}
				else
				{
					if (!loadServerKeyForAlgorithm(stringTable[74]))
						return (false);
					if (!generateKeyPair(suite.exportable))
						return (false);
					needRsaKeyExchange = true;
				}
			}
			else
			{
				return (false);
			}
		}

		// Reached only when every key and generator the suite needs is ready.
		setCipherSuite(suite);

		return true;
	}

	/**
	 * Returns false when the ephemeral key cache yields no pair, so trySuite skips the suite.
	 */
	private boolean generateKeyPair(boolean export)
	{
		KeyPair keyPair = sslContext.getEphemeralKeyCache().getKeyPair(export,
				sslContext.getSecureRandom());
		if (keyPair == null)
		{
			return (false);
		}
		ephemeralPublicKey = keyPair.getPublic();
		ephemeralPrivateKey = keyPair.getPrivate();
		return true;
	}

	/**
	 * Export suites use 512 bits. Otherwise the size is 1024 by default, or matched to the key: a
	 * 2048-bit RSA key gives 2048 > 1024, so 2048, and a 1024-bit key gives 1024. Failing those,
	 * an explicit dhKeySize of 1024 or 2048 applies. With a null key, as for DH_anon, matched mode
	 * keeps 1024.
	 */
	private void createDhKeyGenerator(boolean export, Key key)
	{
		int keySize = export ? 512 : 1024;

		if (!export)
		{
			if (useDefaultDhKeySize)
				keySize = 1024;
			else if (useMatchedDhKeySize)
			{
				if (key != null)
					keySize = KeyUtil.getKeySize(key) <= 1024 ? 1024
							: 2048;
			}
			else if (dhKeySize > 0)
				keySize = dhKeySize;
		}

		dhKeyGenerator = new DhKeyAgreement(keySize,
				sslContext.getSecureRandom());
	}

	/**
	 * Returns false when no curve fits, which makes trySuite skip the suite; on success it builds
	 * an ephemeral ECDH generator for the chosen curve.
	 */
	private boolean selectEcCurve()
	{
		int curveID = -1;

		if (namedCurves != null)
		{
			// With client curves: TLS 1.2 with a suite B profile uses the selection hint.
			// Otherwise the client's list is scanned for a curve that is supported and available
			// in the crypto provider.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value
					&& SSLConfig.suiteBProfile != 0)
				curveID = CurveUtil.selectCurve(curveSelectionHint,
						algorithmConstraints);
			else
			{
				for (int index : namedCurves.getCurveIds())
				{
					if (CurveUtil.isSupported(index)
							&& CryptoUtil.isCurveAvailable(CurveUtil
									.getCurveOid(index)))
					{
						// TLS 1.2 takes the first such curve also allowed by the constraints, e.g.
						// a list of 25 then 23 where 25 has no provider gives 23. Earlier versions
						// defer to selectPreferred once any curve is usable.
						if (protocolVersion.value >= ProtocolVersion.TLS12.value)
						{
							if (CurveUtil.isAvailable(index,
									algorithmConstraints)
									&& CurveUtil.isPermitted(index,
											algorithmConstraints))
							{

								curveID = index;
								break;
							}
						}
						else
						{
							curveID = namedCurves.selectPreferred(algorithmConstraints);
							break;
						}
					}
				}
			}
		}
		else
		{
			// Without a client curves extension, TLS 1.2 suite B profiles 1 and 2 ask for curve
			// ids 23 and 24; any other case takes the constraints' default curve.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				if (SSLConfig.suiteBProfile == 1)
					curveID = CurveUtil.selectCurve(23,
							algorithmConstraints);
				else if (SSLConfig.suiteBProfile == 2)
					curveID = CurveUtil.selectCurve(24,
							algorithmConstraints);
				else
					curveID = CurveUtil.selectDefaultCurve(algorithmConstraints);
			}
			else
				curveID = CurveUtil.selectDefaultCurve(algorithmConstraints);
		}

		if (curveID < 0)
			return false;

		ecdhKeyGenerator = new EcdhKeyAgreement(curveID,
				sslContext.getSecureRandom());

		return true;
	}

	/**
	 * Needs loadServerKeyForAlgorithm to have set serverPrivateKey and serverCertChain first; the
	 * certificate's public key comes from index 0.
	 */
	private void createStaticEcdhKeyGenerator()
	{
		ecdhKeyGenerator = new EcdhKeyAgreement(serverPrivateKey,
				serverCertChain[0].getPublicKey());
	}

	/**
	 * Asks the key manager for an alias with no issuer list and no socket. The private key must
	 * exist, the chain must be non-empty, and both the private key and the leaf public key must
	 * have the key type derived from the algorithm string.
	 */
	private boolean loadServerKeyForAlgorithm(String algorithm)
	{
		X509ExtendedKeyManager km = sslContext.getKeyManager();
		String alias = km.chooseServerAlias(algorithm, null, null);

		if (alias == null)
			return (false);
		PrivateKey privateKey = km.getPrivateKey(alias);
		if (privateKey == null)
			return (false);
		X509Certificate[] certs = km.getCertificateChain(alias);
		if (certs == null || certs.length == 0)
		{
			return (false);
		}
		String keyType = algorithm.split("")[0];
		PublicKey publicKey = certs[0].getPublicKey();

		if (!privateKey.getAlgorithm().equals(keyType)
				|| !publicKey.getAlgorithm().equals(keyType))
		{
			return (false);
		}

		// An EC certificate key must be an ECPublicKey on a supported curve, and on one the client
		// listed if it sent a list.
		if (keyType.equals(stringTable[0]))
		{

			if (!(publicKey instanceof ECPublicKey))
			{
				return (false);
			}

			int curveID = CurveUtil
					.getCurveId(((ECPublicKey) publicKey).getParams());

			if (!CurveUtil.isSupported(curveID))
			{
				return (false);
			}

			if (namedCurves != null && !namedCurves.contains(curveID))
			{
				return (false);
			}
		}

		// Fields are set only on full success, so after a failure they keep the nulls from
		// trySuite.
		serverPrivateKey = privateKey;
		serverCertChain = certs;

		return true;
	}

	private SecretKey computeDhSharedSecret(
			DhClientKeyExchange keyExchangeMsg) throws IOException
	{

		if (debug != null && Debug.isOn(stringTable[3]))
			keyExchangeMsg.print(System.out);

		// The shared secret comes from the server's DH key held in dhKeyGenerator and the client's
		// public value.
		return dhKeyGenerator.getAgreedSecret(keyExchangeMsg.getClientPublicKey(),
				false);
	}

	private SecretKey computeEcdhSharedSecret(
			EcdhClientKeyExchange keyExchangeMsg) throws IOException
	{

		if (debug != null && Debug.isOn(stringTable[3]))
			keyExchangeMsg.print(System.out);

		return ecdhKeyGenerator.getAgreedSecret(keyExchangeMsg.getEncodedPoint());
	}

	/**
	 * The premaster is produced when processMessage builds the RsaClientKeyExchange from the input
	 * and serverPrivateKey; this method only logs and returns it.
	 */
	private SecretKey decryptPremasterSecret(
			RsaClientKeyExchange keyExchangeMsg) throws IOException
	{

		if (debug != null && Debug.isOn(stringTable[3]))
			keyExchangeMsg.print(System.out);

		return keyExchangeMsg.preMaster;
	}

	private void processCertificateVerify(
			HandshakeMessage.CertificateVerifyMessage certVrfyMsg)
			throws IOException
	{
		if (debug != null && Debug.isOn(stringTable[3]))
			certVrfyMsg.print(System.out);

		try
		{
			// The client's leaf key comes from the chain processClientCertificate stored in the
			// session.
			PublicKey publicKey = session.getPeerCertificates()[0]
					.getPublicKey();

			if (delegatedTasks == false)
			{
				boolean valid = certVrfyMsg.verify(protocolVersion,
						handshakeDigest,
						publicKey,
						session.getMasterSecret());
				if (!valid)
					conn.fatal((byte) 42,
							stringTable[10]);
			}
			else
			{
				// In delegated mode, if the DH or ECDH key task exists and has not run (state 0),
				// the master secret is not ready, so the check is parked with a copy of the
				// handshake bytes. A missing or finished task means the check runs now.
				AsyncTask keyExchangeTask = (AsyncTask) tasks
						.get(tasks.containsKey(stringTable[53]) ? stringTable[53] : stringTable[57]);

				if (keyExchangeTask != null && keyExchangeTask.getState() == 0)
				{
					CertificateVerifyTask verifyTask = new CertificateVerifyTask(certVrfyMsg,
							handshakeDigest,
							publicKey);
					pendingTasks.put(stringTable[7],
							verifyTask);
					if (Debug.isOn(stringTable[16]))
						Debug.println(Debug.out, stringTable[54]);
				}
				else
				{
					boolean valid = certVrfyMsg.verify(protocolVersion,
							handshakeDigest,
							publicKey,
							session.getMasterSecret());
					if (!valid)
					{
						conn.fatal((byte) 42,
								stringTable[10]);
					}
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			conn.fatal((byte) 42,
					stringTable[52],
					e);
		}

		// Cleared even when the check is parked, because the parked check is run from asyncState
		// 19 or from getHandshakeStatus.
		certificateVerifyPending = false;
	}

	private void processFinished(HandshakeMessage.FinishedMessage finishedMessage)
			throws IOException
	{

		if (debug != null && Debug.isOn(stringTable[3]))
			finishedMessage.print(System.out);

		// Under NEED mode this throws SSLPeerUnverifiedException if the client never
		// authenticated, which ends the handshake.
		if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED)
			session.getPeerPrincipal();

		if (certificateVerifyPending)
		{
			conn.fatal((byte) 40,
					stringTable[55]);
		}

		// With the master secret ready, the Finished is checked now. In delegated mode it then
		// stops: asyncState 20 for a resumed session, where the server's Finished was already
		// sent, or 19 so advanceHandshake sends the server's Finished.
		if (session.getMasterSecret() != null)
		{
			boolean verified;
			if (protocolVersion.value != ProtocolVersion.TLS12.value)
				verified = finishedMessage
						.verify(handshakeDigest,
								1,
								session.getMasterSecret());
			else
			{
				String prfName = cipherSuite.prf.name;
				verified = finishedMessage
						.verify(handshakeDigest,
								1,
								session.getMasterSecret());
			}

			conn.setClientVerifyData(finishedMessage.getVerifyData());
			if (!verified)
				conn.fatal((byte) 40,
						stringTable[20]);

			if (delegatedTasks == true)
			{
				if (resumingSession)
				{
					asyncState = 20;
					session.setLastAccessedTime(System.currentTimeMillis());
				}
				else
				{
					asyncState = 19;
				}

				return;
			}

		}
		else
		{
			// No master secret yet: delegated mode parks the check and waits in asyncState 19;
			// otherwise the handshake fails with alert 40.
			if (delegatedTasks == true)
			{
				FinishedTask finishedTask = new FinishedTask(finishedMessage);
				pendingTasks.put(stringTable[14], finishedTask);
				asyncState = 19;
				if (Debug.isOn(stringTable[16]))
					Debug.println(Debug.out, stringTable[56]);
				return;
			}
			conn.fatal((byte) 40,
					stringTable[20]);
		}

		// In a full handshake the server's ChangeCipherSpec and Finished follow the client's
		// Finished, hence true.
		if (!resumingSession)
		{
			input.digestNow();
			sendChangeCipherAndFinish(true);
		}

		session.setLastAccessedTime(System.currentTimeMillis());

		// Only new rejoinable sessions go into the server session cache; resumed ones are already
		// there.
		if (!resumingSession && session.isRejoinable())
		{
			((SessionCache) sslContext
					.engineGetServerSessionContext()).put(session);

			if (debug != null && Debug.isOn(stringTable[48]))
				System.out.println(stringTable[5] + session);
		}
		else
		{
			if (!resumingSession && debug != null
					&& Debug.isOn(stringTable[48]))
				System.out.println(stringTable[17] + session);
		}
	}

	private void sendChangeCipherAndFinish(boolean finishedFirst) throws IOException
	{

		// Flushes queued handshake messages so they go out before the ChangeCipherSpec.
		output.flush();

		HandshakeMessage.FinishedMessage finishedMessage;

		if (protocolVersion.value != ProtocolVersion.TLS12.value)
			finishedMessage = new HandshakeMessage.FinishedMessage(protocolVersion,
					handshakeDigest,
					2,
					session.getMasterSecret(),
					cipherSuite);
		else
		{
			String prfName = cipherSuite.prf.name;
			finishedMessage = new HandshakeMessage.FinishedMessage(
					protocolVersion,
					handshakeDigest,
					2,
					session.getMasterSecret(),
					cipherSuite);
		}

		// The server verify data is stored before sending, for the renegotiation info of a later
		// handshake.
		conn.setServerVerifyData(finishedMessage.getVerifyData());

		sendChangeCipherSpec(finishedMessage, finishedFirst);

		// With the server's Finished sent last, the full handshake is complete and state becomes
		// 20.
		if (finishedFirst)
			state = 20;
	}

	@Override
	HandshakeMessage createHandshakeMessage()
	{
		// A server starts renegotiation by sending HelloRequest.
		return new HandshakeMessage.HelloRequest();
	}

	@Override
	void processAlert(byte description) throws SSLProtocolException
	{
		String s = AlertDescription.getDescription(description);
		if (debug != null && Debug.isOn(stringTable[3]))
			System.out.println(stringTable[65]
					+ s);

		// Alert 41 (no_certificate) is tolerated in WANT mode; any other alert during the
		// handshake is thrown as a protocol error.
		if (description == 41
				&& clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT)
			return;

		throw new SSLProtocolException(stringTable[66]
				+ s);
	}

	private void processClientCertificate(
			HandshakeMessage.CertificateMessage certificateMsg)
			throws IOException
	{

		if (debug != null && Debug.isOn(stringTable[3]))
			certificateMsg.print(System.out);

		X509Certificate[] peerCertChain = certificateMsg.getCertificates();
		// Empty chain: WANT mode proceeds without a client identity. NEED mode (or another mode)
		// gets alert 40.
		if (peerCertChain.length == 0)
		{

			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT)
			{
				// With rejectClientCertChange, a renegotiation without a certificate is refused if
				// one was recorded before; a first handshake records a null hash.
				if (rejectClientCertChange)
				{
					if (renegotiating)
					{
						if (conn.getCertHash() != null)
						{
							conn.fatal((byte) 40,
									stringTable[87]);
						}
					}

					else
					{
						conn.setCertHash(null);
					}
				}

				return;
			}
			else
			{

				conn.fatal((byte) 40,
						stringTable[84]);
			}
		}

		// The leaf certificate's hash is stored on the first handshake and compared in a
		// renegotiation. For example, certificate A stores H(A); a renegotiation with certificate
		// B gives H(B) != H(A) and alert 40.
		if (rejectClientCertChange)
		{
			MessageDigest receivedDigest = CryptoUtil.getDigest();
			byte[] receivedCertHash = null;

			try
			{
				receivedCertHash = receivedDigest
						.digest(peerCertChain[0].getEncoded());
			}
			catch (CertificateEncodingException cee)
			{
				conn.fatal((byte) 40,
						stringTable[81]);
			}

			if (renegotiating)
			{

				if (conn.getCertHash() == null
						|| !MessageDigest.isEqual(conn.getCertHash(),
								receivedCertHash))
				{

					conn.fatal((byte) 40,
							stringTable[89]);
				}
			}
			else
			{
				conn.setCertHash(receivedCertHash);
			}
		}

		// Delegated mode queues the trust check; otherwise it runs inline.
		if (delegatedTasks == true)
		{
			ClientCertVerifyTask clientCertVerifyTask = new ClientCertVerifyTask(peerCertChain);
			tasks.put(stringTable[85],
					clientCertVerifyTask);
			if (Debug.isOn(stringTable[16]))
				Debug.println(Debug.out, stringTable[82]);
		}
		else
		{
			X509TrustManager tm = sslContext.getX509TrustManager();

			try
			{
				PublicKey publicKey = peerCertChain[0].getPublicKey();
				String keyAlgorithm = publicKey.getAlgorithm();

				String authType = null;

				// The leaf key picks authType: RSA keys use entry 68, DSA keys 74, keys whose
				// algorithm equals entry 0 use entry 0, and others entry 79.
				if (publicKey instanceof RSAPublicKey)
					authType = stringTable[68];
				else if (publicKey instanceof DSAPublicKey)
					authType = stringTable[74];
				else if (keyAlgorithm.equals(stringTable[0]))
					authType = stringTable[0];
				else
					authType = stringTable[79];

				String endpointAlgorithm = conn.getEndpointIdentificationAlgorithm();
				// A CustomTrustManager also gets the connection. A plain X509TrustManager is
				// refused when an endpoint identification algorithm is set. The cloned array keeps
				// changes the trust manager makes away from the chain stored in the session.
				if (tm instanceof CustomTrustManager)
					((CustomTrustManager) tm).checkClientTrusted(peerCertChain != null
							? peerCertChain.clone()
							: peerCertChain,
							authType, conn);
				else
				{
					if (endpointAlgorithm != null)
						throw new RuntimeException(stringTable[86]);

					tm.checkClientTrusted(peerCertChain != null
							? peerCertChain.clone()
							: peerCertChain,
							authType);
				}
			}
			catch (CertificateException ce)
			{
				// Same message-to-alert mapping as ClientCertVerifyTask: 45, then 44, else 46.
				String message = ce.getMessage();

				if (message != null)
				{
					if (message.contains(stringTable[83])
							|| message.contains(stringTable[80]))
						conn.fatal((byte) 45, ce);
					if (message.contains(stringTable[88]))
						conn.fatal((byte) 44,
								ce);
				}

				conn.fatal((byte) 46, ce);
			}
		}

		// In delegated mode the chain is stored before the queued trust check has run.
		certificateVerifyPending = true;

		session.setPeerCertificates(peerCertChain);
	}

	/**
	 * Resumes the delegated flight by asyncState. 2 waits for SessionTask and writes ServerHello;
	 * 11 writes the certificate and key exchange, then sets 12; 12 waits for the issuer list,
	 * writes CertificateRequest and ServerHelloDone, then sets 14 to await the client. For
	 * resumption, 3 flushes and sets 18, and 18 sends ChangeCipherSpec and Finished once
	 * ServerFlightTask is done. 19 finishes a full handshake and sets 20.
	 */
	@Override
	ProtoSSLEngineResult.Status advanceHandshake() throws IOException
	{
		ProtoSSLEngineResult.Status status = null;

		// breaking out of serverCertificate continues with the certificate and key exchange,
		// breaking out of certificateRequest continues with the certificate request
		certificateRequest:
		{
			serverCertificate:
			{
				switch (asyncState)
				{
				case 2:

					if (isTaskComplete(stringTable[12]))
					{
						HandshakeMessage.ServerHelloMessage serverHello = ((SessionTask) tasks
								.get(stringTable[12])).getServerHello();

						serverHello.cipherSuite = cipherSuite;
						serverHello.sessionId = session.getSessionId();
						serverHello.compression = session.getCompression();

						if (Debug.isOn(stringTable[16]))
						{
							serverHello.print(System.out);
							Debug.println(Debug.out, stringTable[21]
									+ session.getSuite());
						}

						serverHello.write(output);
						asyncState = 11;
						break serverCertificate;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 3:
					// Flushes the ServerHello; moving to 18 means the next call waits on
					// ServerFlightTask.
					output.flush();
					asyncState = 18;
					if (isTaskComplete(stringTable[15]))
					{
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 11:
					break serverCertificate;

				case 12:
					break certificateRequest;

				case 14:
					if (getDelegatedTask() != null)
					{
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

				case 18:
					break;

				case 19:

					// A resumed session reaches 19 after the server's Finished, so the client's
					// Finished is still to be read.
					if (resumingSession)
					{
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					}

					if (getDelegatedTask() != null)
					{
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}

					// Parked checks run now that key tasks are done: CertificateVerify first, then
					// Finished, each removed before its alert so it is not run twice.
					Object verifyTask = pendingTasks.get(stringTable[7]);

					if (verifyTask != null)
					{
						boolean valid = ((CertificateVerifyTask) verifyTask).verify();
						pendingTasks.remove(stringTable[7]);
						if (!valid)
							conn.fatal((byte) 42,
									stringTable[10]);
					}

					Object finishedTask = pendingTasks.get(stringTable[14]);

					if (finishedTask != null)
					{
						boolean valid = ((FinishedTask) finishedTask).verify();
						pendingTasks.remove(stringTable[14]);
						if (!valid)
							conn.fatal((byte) 40,
									stringTable[20]);
					}
					input.digestNow();

					sendChangeCipherAndFinish(true);

					session.setLastAccessedTime(System.currentTimeMillis());

					if (!resumingSession && session.isRejoinable())
					{
						((SessionCache) sslContext
								.engineGetServerSessionContext()).put(session);

						if (Debug.isOn(stringTable[16]))
							Debug.println(Debug.out, stringTable[5] + session);
					}
					else
					{
						if (!resumingSession
								&& Debug.isOn(stringTable[16]))
							Debug.println(Debug.out, stringTable[17] + session);
					}

					status = ProtoSSLEngineResult.Status.HS_FINISHED;

					asyncState = 20;
					return status;

				default:
					return status;
				}

				// Case 18 ends up here: until ServerFlightTask has run the engine is asked for a
				// task, then the server's ChangeCipherSpec and Finished go out and the client's
				// Finished is awaited in 19.
				if (((AsyncTask) tasks.get(stringTable[15])).getState() == 0)
				{
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				sendChangeCipherAndFinish(false);
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				asyncState = 19;
				return status;
			}

			if (keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
					&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
			{
				if (serverCertChain == null)
					throw new RuntimeException(stringTable[6]);
				HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(serverCertChain);

				session.setLocalCertificates(serverCertChain);

				if (Debug.isOn(stringTable[16]))
				{
					Debug.print(Debug.out, "");
					certificateMessage.print(System.out);
				}

				certificateMessage.write(output);
			}
			else
			{
				if (serverCertChain != null)
					throw new RuntimeException(stringTable[18]);
			}

			HandshakeMessage.ServerKeyExchangeMessage keyExchangeMsg;

			switch (keyExchange)
			{
			case K_RSA:
			case K_RSA_FIPS:

				if (needRsaKeyExchange)
				{
					try
					{
						keyExchangeMsg = new HandshakeMessage.RsaKeyExchangeMessage(ephemeralPublicKey,
								serverPrivateKey,
								clientRandom,
								serverRandom,
								sslContext.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					}
					catch (GeneralSecurityException e)
					{
						throwSSLException(stringTable[11], e);
						keyExchangeMsg = null;
					}
				}
				else
				{
					keyExchangeMsg = null;
				}
				break;

			case K_RSA_EXPORT:
				if (needRsaKeyExchange
						|| (CryptoUtil.getKeySize(serverCertChain[0].getPublicKey()) > 512))
				{
					try
					{
						keyExchangeMsg = new HandshakeMessage.RsaKeyExchangeMessage(ephemeralPublicKey,
								serverPrivateKey,
								clientRandom,
								serverRandom,
								sslContext.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					}
					catch (GeneralSecurityException e)
					{
						throwSSLException(stringTable[11], e);
						keyExchangeMsg = null;
					}
				}
				else
				{
					keyExchangeMsg = null;
				}
				break;

			case K_DHE_RSA:
			case K_DHE_DSS:
				try
				{
					keyExchangeMsg = new HandshakeMessage.DhKeyExchangeMessage(dhKeyGenerator,
							serverPrivateKey,
							clientRandom.randomBytes,
							serverRandom.randomBytes,
							sslContext.getSecureRandom(),
							signatureAlgorithm,
							protocolVersion);
				}
				catch (GeneralSecurityException e)
				{
					throwSSLException(stringTable[8], e);
					keyExchangeMsg = null;
				}
				break;

			case K_DH_ANON:

				keyExchangeMsg = new HandshakeMessage.DhKeyExchangeMessage(dhKeyGenerator,
						protocolVersion);
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:

				keyExchangeMsg = null;
				break;

			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:

				try
				{
					keyExchangeMsg = new HandshakeMessage.EcdhKeyExchangeMessage(ecdhKeyGenerator,
							serverPrivateKey,
							clientRandom.randomBytes,
							serverRandom.randomBytes,
							sslContext.getSecureRandom(),
							signatureAlgorithm,
							protocolVersion);
				}
				catch (GeneralSecurityException e)
				{
					throwSSLException(stringTable[19], e);
					keyExchangeMsg = null;
				}
				break;

			case K_KRB5:
			case K_KRB5_EXPORT:

				keyExchangeMsg = null;
				break;

			default:
				throw new RuntimeException(stringTable[13] + keyExchange);
			}

			if (keyExchangeMsg != null)
			{

				if (debug != null && Debug.isOn(stringTable[3]))
					keyExchangeMsg.print(System.out);

				keyExchangeMsg.write(output);
			}

			// Set before CertificateRequest so that, if the issuer task is not ready, the next
			// call re-enters through case 12 without rewriting the certificate.
			asyncState = 12;
		}

		if (clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
				&& keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
		{

			AsyncTask acceptedIssuersTask = (AsyncTask) tasks
					.get(stringTable[9]);
			// Until the AcceptedIssuersTask queued by SessionTask reports state 1, the engine is
			// asked to run tasks.
			if (acceptedIssuersTask.getState() != 1)
			{
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}

			Collection supportedSignatureSchemes = SignatureAlgorithm.getSupportedAlgorithms(algorithmConstraints);

			HandshakeMessage.CertificateRequestMessage certificateRequestInfo = new HandshakeMessage.CertificateRequestMessage(((AcceptedIssuersTask) acceptedIssuersTask)
					.getAcceptedIssuers(),
					keyExchange,
					supportedSignatureSchemes,
					protocolVersion);

			if (Debug.isOn(stringTable[16]))
			{
				Debug.print(Debug.out, "");
				certificateRequestInfo.print(System.out);
			}

			certificateRequestInfo.write(output);
		}

		HandshakeMessage.ServerHelloDoneMessage serverHelloDoneMessage = new HandshakeMessage.ServerHelloDoneMessage();

		if (Debug.isOn(stringTable[16]))
		{
			Debug.print(Debug.out, "");
			serverHelloDoneMessage.print(System.out);
		}

		serverHelloDoneMessage.write(output);

		output.flush();

		asyncState = 14;
		status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return status;
	}

	@Override
	ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException
	{
		ProtoSSLEngineResult.Status status;

		// Buffered input is read before anything else is reported.
		if (hasPendingInput())
		{
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		else
		{
			switch (asyncState)
			{
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				if (getDelegatedTask() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;

				break;

			case 3:

				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:

				if (getDelegatedTask() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}

				switch (state)
				{
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				// In state 15 a parked CertificateVerify is checked during this status query, so
				// calling it has this side effect.
				case 15:
					Object verifyTask = pendingTasks.get(stringTable[7]);

					if (verifyTask != null)
					{
						boolean valid = ((CertificateVerifyTask) verifyTask).verify();
						pendingTasks.remove(stringTable[7]);
						if (!valid)
							conn.fatal((byte) 42,
									stringTable[10]);
					}

					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;

			case 18:

				if (getDelegatedTask() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			// In 19, once no task remains, a parked Finished check runs here and the server's
			// Finished is due, hence NEED_WRAP; a resumed session still awaits the client's
			// Finished.
			case 19:

				if (getDelegatedTask() != null)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}

				if (resumingSession)
				{
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}

				Object finishedTask = pendingTasks.get(stringTable[14]);

				if (finishedTask != null)
				{
					boolean valid = ((FinishedTask) finishedTask).verify();
					pendingTasks.remove(stringTable[14]);
					if (!valid)
						conn.fatal((byte) 40,
								stringTable[20]);
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;

				break;

			case 20:

				status = ProtoSSLEngineResult.Status.HS_FINISHED;

				break;

			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}

		if (Debug.isOn(stringTable[16]))
		{
			Debug.println(Debug.out,
					stringTable[23] + status + stringTable[22]
							+ getStateName(asyncState));
		}

		return status;
	}

	/**
	 * Policy 1 only logs and lets the handshake go on. Any other policy sends, on TLS 1.0 or
	 * later, a no_renegotiation warning and then a fatal handshake_failure.
	 */
	private void sendHandshakeFailure() throws IOException
	{

		if (renegotiationPolicy == 1)
		{

			if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[77]);
			}

		}
		else
		{
			if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[78]);
			}
			if (protocolVersion.value >= ProtocolVersion.TLS10.value)
			{
				conn.warning((byte) 100);
				conn.fatal((byte) 40,
						stringTable[2]);
			}
			else
			{
				conn.fatal((byte) 40,
						stringTable[2]);
			}
		}
	}

	/**
	 * Resuming during insecure renegotiation is allowed under policies 1 and 2; other policies
	 * abort as in sendHandshakeFailure.
	 */
	private void sendNoRenegotiationAlert() throws IOException
	{
		if (renegotiationPolicy == 1
				|| renegotiationPolicy == 2)
		{
			if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[4]);
			}
		}
		else
		{

			if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[1]);
			}
			if (protocolVersion.value >= ProtocolVersion.TLS10.value)
			{
				conn.warning((byte) 100);
				conn.fatal((byte) 40,
						stringTable[2]);
			}
			else
			{
				conn.fatal((byte) 40,
						stringTable[2]);
			}
		}
	}

	/**
	 * The client counts as supporting secure renegotiation if it sent the SCSV or an empty
	 * renegotiation_info. A non-empty one in a first handshake gets alert 40.
	 */
	private boolean isSecureRenegotiation(
			HandshakeMessage.ClientHello clientHello) throws IOException
	{
		boolean clientDeclaredSecure = false;

		if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV))
		{
			clientDeclaredSecure = true;
		}

		RenegotiationInfoExtension renegotiationInfoExt = (RenegotiationInfoExtension) clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);

		if (renegotiationInfoExt == null)
		{
			return clientDeclaredSecure;
		}

		if (renegotiationInfoExt.dataLength == 0)
		{
			clientDeclaredSecure = true;
		}
		else
		{
			if (debug != null && Debug.isOn(stringTable[3]))
			{
				System.out
						.println(stringTable[76]);
			}
			conn.fatal((byte) 40,
					stringTable[76]);
		}

		return clientDeclaredSecure;
	}

	/**
	 * Fills the 93-entry table, then reads the DH size property named by entry 92 in a privileged
	 * action.
	 */
	static
	{
		String[] stringArray = new String[93];
		for (int index = 0; index < stringArray.length; index++)
		{
			stringArray[index] = decode(prepare(""));
		}
		stringTable = stringArray;

		String ephemeral = stringTable[92].isEmpty() ? null : AccessController
				.doPrivileged(new GetPropertyAction(stringTable[92]));

		// Two special values pick matched or default sizing. Any other value must parse as 1024 or
		// 2048, or the IllegalArgumentException makes class initialization fail. A missing or
		// empty property turns all three options off, so createDhKeyGenerator keeps 512 or 1024.
		if (ephemeral != null && ephemeral.length() != 0)
		{
			if (decode(prepare("")).equals(ephemeral))
			{
				useDefaultDhKeySize = false;
				useMatchedDhKeySize = true;
				dhKeySize = -1;
			}
			else if (decode(prepare("")).equals(ephemeral))
			{
				useDefaultDhKeySize = true;
				useMatchedDhKeySize = false;
				dhKeySize = -1;
			}
			else
			{
				useDefaultDhKeySize = false;
				useMatchedDhKeySize = false;
				try
				{
					dhKeySize = Integer.parseInt(ephemeral);
					if (dhKeySize != 1024 && dhKeySize != 2048)
						throw new IllegalArgumentException(stringTable[90]);
				}
				catch (NumberFormatException nfe)
				{
					throw new IllegalArgumentException(stringTable[91]);
				}
			}
		}
		else
		{
			useDefaultDhKeySize = false;
			useMatchedDhKeySize = false;
			dhKeySize = -1;
		}
	}

	// First step of the string table cipher: single characters are masked with 0xf.
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		int length;
		// The loop body runs once: a length of 1 falls through to the mask, any other length,
		// including 0, returns the array unchanged.
		do
		{
			length = chars.length;
			if (length != 1)
				return chars;
		}
		while (length == 0);
		chars[0] ^= 0xf;
		return chars;
	}

	// Second step of the string table cipher: every character is XORed with a five-byte key.
	private static String decode(char[] chars)
	{
		int index = 0;
		while (index < chars.length)
		{
			int key;
			switch (index % 5)
			{
			case 0:
				key = 13;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 15;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		// Interning lets equal decoded strings share one instance, so the table entries are
		// canonical.
		return new String(chars).intern();
	}
}
