/*
 * Runs the igpp.mimic.Test program through CheckTest.run and checks the text it returns. With no
 * arguments, the test looks for the key messages; with -l, the program downloads from small
 * servers started on this machine. The download helper puts a redirect at / and a page at /page on
 * a server bound to a free loopback port, runs the program, and stops the server even when the run
 * throws. HTTPS servers get a self-signed certificate, made by keytool in a temporary folder. The
 * last test chains a plain HTTP redirect that sets a cookie to an HTTPS page that echoes the
 * cookie back.
 */
package igpp.mimic;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the igpp.mimic.Test program. */
public class TestProgramTest {
    /**
     * A fresh folder is made for each test and removed after it; it holds the keystore made by
     * httpsServer.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    static String test(String... args) {
        // The program's main runs inside CheckTest.run, and the tests search the returned text for
        // the messages they expect.
        return CheckTest.run(() -> igpp.mimic.Test.main(args));
    }

    /** Serve a page at /page and a redirect to it at /, then download / with Test -l. */
    static String download(HttpServer server, String scheme) {
        // The base URL uses the port the server was actually bound to, since every server here is
        // created on port 0.
        String base = scheme + "://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/page");
            // A 302 with length -1 sends no body, so the program must follow Location to reach
            // /page.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            byte[] body = "served page\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return test("-l", base + "/");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keyTests() {
        String out = test();
        assertTrue(out, out.contains("The allowed key length for AES is: "));
        assertTrue(out, out.contains("Key pair generation successful!"));
    }

    @Test
    public void downloadFollowsRedirect() throws Exception {
        String out = download(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
        assertTrue(out, out.contains("URL Content... \nserved page\n"));
    }

    /** An HTTPS server on this machine with a new self-signed certificate. */
    HttpsServer httpsServer() throws Exception {
        File store = new File(mTemp.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=test",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret").inheritIO().start();
        // The keystore must exist before it is loaded below, so a failed keytool run stops the
        // test here.
        assertTrue(keytool.waitFor() == 0);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The server side needs only key managers; the null trust managers and null random source
        // take the defaults.
        context.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    @Test
    public void downloadAcceptsSelfSignedCertificate() throws Exception {
        String out = download(httpsServer(), "https");
        assertTrue(out, out.contains("URL Content... \nserved page\n"));
    }

    @Test
    public void redirectToHttpsSendsTheCookieItSet() throws Exception {
        HttpsServer secure = httpsServer();
        secure.createContext("/page", exchange -> {
            // If the redirected request carries no Cookie header, getFirst returns null and the
            // page reads "cookie null", which fails the assertion.
            byte[] body = ("cookie " + exchange.getRequestHeaders().getFirst("Cookie") + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        secure.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=42");
            exchange.getResponseHeaders().add("Location", "https://127.0.0.1:" + secure.getAddress().getPort() + "/page");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            String out = test("-l", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertTrue(out, out.contains("URL Content... \ncookie session=42\n"));
        } finally {
            server.stop(0);
            secure.stop(0);
        }
    }
}
