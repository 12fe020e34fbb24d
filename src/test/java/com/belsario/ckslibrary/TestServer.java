package com.belsario.ckslibrary;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's backend for a test: HTTPS on server_url's port with the stand-in's certificate, each
 * path answered with the status and body that the test sets (404 when unset).
 */
final class TestServer implements AutoCloseable {

    /** Each request as "METHOD path content-type body". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps each path to {status as Integer, body as String}. The handler casts both, so entries
     * must only be written through answer().
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpsServer server;

    TestServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make SSLContext use its defaults. Only the
        // server key is supplied.
        ssl.init(managers.getKeyManagers(), null, null);
        // A backlog of 0 lets the system choose the queue length.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // The body is read in full before answering. A GET without a body records an empty
            // string, and a missing Content-Type header records null, as in "GET /vt1_api.php null
            // " with a trailing space.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, "{}"});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters. An empty body passes 0, which
            // HttpServer treats as chunked encoding; since nothing is written, the client still
            // receives an empty body.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    void answer(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once and frees the port for the next TestServer.
        server.stop(0);
    }
}
