package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app reads (the daily contents' manifest and images, the published update JSON
 * and its APK): serves a folder on loopback over HTTP, or over HTTPS with the certificate in stubs/web.p12
 * (password "changeit", for localhost and 127.0.0.1), which the run and the tests trust through the JVM's
 * javax.net.ssl.trustStore setting. Each file carries an ETag (its SHA-1); a matching If-None-Match gets 304.
 *
 * Usage: java stubs/WebStandIn.java FOLDER [PORT] [https]
 */
public final class WebStandIn implements AutoCloseable {

    private final HttpServer server;

    private WebStandIn(HttpServer server) {
        this.server = server;
    }

    /** Serves [root] on 127.0.0.1:[port] (0 picks a free port). */
    public static WebStandIn start(File root, int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (https) {
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return new WebStandIn(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address of a file under the served folder. */
    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + port() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** stubs/web.p12, from the project folder or from stubs/ itself. */
    private static File keyStore() {
        File file = new File("stubs/web.p12");
        return file.isFile() ? file : new File("web.p12");
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            if (path.contains("..") || !file.isFile()) {
                System.out.println("web: " + exchange.getRequestMethod() + " " + path + " -> 404");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                System.out.println("web: GET " + path + " -> 304");
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            System.out.println("web: GET " + path + " -> 200 (" + body.length + " bytes)");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.out.println("web: " + e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        boolean https = args.length > 2 && args[2].equals("https");
        WebStandIn server = start(root, port, https);
        System.out.println("web: serving " + root.getAbsolutePath() + " at " + server.url(""));
    }
}
