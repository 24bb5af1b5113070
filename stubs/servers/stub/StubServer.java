package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in base for the servers the code talks to: an HTTPS server on 127.0.0.1 with the self-signed certificate of
 * stubs/tls/stub-tls.jks (which the test JVM trusts through javax.net.ssl.trustStore, set in the POM). Each stand-in
 * registers its handlers by path with {@link #handle}. Port 0 takes a free port; a fixed host of the code (named in
 * stubs/tls/hosts) is served on 443.
 */
public class StubServer {
    private final HttpsServer server;
    private static StubServer fixedHosts;

    /**
     * The one server of this process on port 443, shared by the stand-ins of the fixed hosts (each adds its own paths);
     * once stopped, the next call starts a new one.
     */
    public static synchronized StubServer fixedHosts() throws Exception {
        if (fixedHosts == null) {
            fixedHosts = new StubServer(443);
        }
        return fixedHosts;
    }

    public StubServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/tls/stub-tls.jks"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** https://127.0.0.1:port/ */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves the path with the handler, in place of the one it had. */
    public StubServer handle(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // the path was not served yet
        }
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        return this;
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (this == fixedHosts) {
                fixedHosts = null;
            }
        }
        server.stop(0);
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The day the stand-ins' data files were written as of (their stays and charges are dated around it). */
    private static final LocalDate DATA_WRITTEN = LocalDate.of(2026, 12, 14);

    /**
     * A data file of the stand-ins (stubs/servers/**, on the test class path), each of its dates moved by the days
     * since DATA_WRITTEN, so that the sample stays and charges keep their place around today.
     */
    public static String resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("no stand-in data " + name);
            long days = ChronoUnit.DAYS.between(DATA_WRITTEN, LocalDate.now());
            return Pattern.compile("20\\d\\d-[01]\\d-[0-3]\\d").matcher(new String(read(in), StandardCharsets.UTF_8))
                .replaceAll(date -> LocalDate.parse(date.group()).plusDays(days).toString());
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
