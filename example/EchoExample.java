/*
 * Runs a TLS round trip on the loopback interface. It loads a PKCS12 key store from the path and
 * password given as arguments, and serves that key from a JDK SunJSSE server socket on a free
 * port. A client context from the added provider trusts the same key store and connects to it. A
 * background thread reads one line and writes it back with a prefix. The main thread sends a line,
 * prints the reply with the negotiated protocol and suite, and waits for the thread before closing
 * the server socket.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Registers the provider, starts the JDK's own TLS server on 127.0.0.1 with the key in the given
 * key store, connects to it with the provider's client, sends a line and prints the reply.
 * Arguments: the key store file and its password.
 */
public class EchoExample {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        // This must come before the client context is requested by the provider name
        // "TLSProvider"; without it, that getInstance call throws NoSuchProviderException.
        Security.addProvider(new com.ibm.jsse2.TlsProvider());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        // No trust managers and no SecureRandom are given, so this context uses its defaults for
        // them.
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, read back later through getLocalPort. A backlog of 1 is
        // enough for the single client.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Started before the client connects; accept blocks until then and serves exactly one
        // connection.
        Thread echo = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write(("echo: " + line + "\n").getBytes());
                s.getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trusting the key store that holds the server's own key lets its certificate verify
        // without a separate trust store.
        tmf.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS", "TLSProvider");
        clientContext.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory()
                .createSocket("127.0.0.1", server.getLocalPort())) {
            OutputStream out = client.getOutputStream();
            out.write("hello over TLS\n".getBytes());
            out.flush();
            System.out.println(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            System.out.println("protocol: " + client.getSession().getProtocol());
            System.out.println("suite:    " + client.getSession().getCipherSuite());
        }
        // The thread is joined first, so the server socket closes only after the reply has been
        // written.
        echo.join();
        server.close();
    }
}
