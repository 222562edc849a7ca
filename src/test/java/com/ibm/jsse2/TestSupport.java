package com.ibm.jsse2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** Keys made with keytool, the JDK's own TLS provider as a peer, and our provider. */
final class TestSupport {
    static {
        // let the JDK's provider use the old versions and suites it disables by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // the JDK resumes no session made without extended_master_secret, which we do not offer
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
    }

    static final char[] PASSWORD = "changeit".toCharArray();
    static final KeyStore KEYS = makeKeys();
    static final TlsProvider PROVIDER = new TlsProvider();
    static final AtomicInteger cleanCloses = new AtomicInteger();

    /* a CA (its certificate only) and RSA and EC keys it signed for 127.0.0.1, all with SHA384withRSA */
    private static KeyStore makeKeys() {
        try {
            File dir = Files.createTempDirectory("tlskeys").toFile();
            String ks = new File(dir, "keys.p12").getPath();
            keytool(ks, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c");
            for (String[] key : new String[][] {{"rsa", "RSA", "2048"}, {"ec", "EC", "256"}}) {
                keytool(ks, "-genkeypair", "-alias", key[0], "-keyalg", key[1], "-keysize", key[2],
                        "-dname", "CN=localhost", "-signer", "ca", "-ext", "SAN=ip:127.0.0.1");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) {
                keys.load(in, PASSWORD);
            }
            // keep the CA's certificate only, so that a server cannot pick the CA's key
            java.security.cert.Certificate ca = keys.getCertificate("ca");
            keys.deleteEntry("ca");
            keys.setCertificateEntry("ca", ca);
            return keys;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void keytool(String keystore, String... args) throws Exception {
        String[] base = {System.getProperty("java.home") + "/bin/keytool", "-keystore", keystore,
            "-storepass", "changeit", "-storetype", "PKCS12", "-validity", "2", "-sigalg", "SHA384withRSA"};
        String[] cmd = new String[base.length + args.length];
        System.arraycopy(base, 0, cmd, 0, base.length);
        System.arraycopy(args, 0, cmd, base.length, args.length);
        if (new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + String.join(" ", args));
        }
    }

    static TrustManager[] trustKeys(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        return tmf.getTrustManagers();
    }

    static SSLContext jdkContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KEYS, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), trustKeys(KEYS), null);
        return ctx;
    }

    static SSLContext ourContext(TrustManager... trust) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS", PROVIDER);
        ctx.init(null, trust.length == 0 ? trustKeys(KEYS) : trust, null);
        return ctx;
    }

    /* the JDK's server on 127.0.0.1, all its versions and suites enabled, echoing each line back */
    static SSLServerSocket jdkEchoServer() throws Exception {
        SSLServerSocket ss = (SSLServerSocket) jdkContext().getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        ss.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
        ss.setEnabledCipherSuites(ss.getSupportedCipherSuites());
        echo(ss);
        return ss;
    }

    /* answers every line of every accepted connection with "echo " and the line */
    static void echo(SSLServerSocket ss) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) ss.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void serve(SSLSocket s) {
        try (SSLSocket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            for (String line; (line = in.readLine()) != null;) {
                out.write(("echo " + line + "\n").getBytes());
                out.flush();
            }
            cleanCloses.incrementAndGet();
        } catch (Exception e) {
            // the peer went away without close_notify or the handshake failed
        }
    }

    /* sends a line and returns the echoed one */
    static String roundTrip(SSLSocket s, String line) throws Exception {
        s.getOutputStream().write((line + "\n").getBytes());
        s.getOutputStream().flush();
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }
}
