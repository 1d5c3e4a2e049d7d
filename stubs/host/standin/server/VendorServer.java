// Stand-in for the vendor's servers: one HTTPS server on this machine (port 443) that answers for
// the host names the SDK's code names. The JVM settings jdk.net.hosts.file (stubs/host/resources/hosts)
// point those names here, and javax.net.ssl.trustStore (vendor-trust.p12) trusts its certificate
// (vendor.p12, made with keytool for these names). Each host gets its own handler; body, send, fail,
// lastModified and array are the handlers' shared helpers.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {
    private static final String RESOURCES = "stubs/host/resources/";
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private VendorServer() {}

    /** Starts the server once per JVM; later calls only add or replace host handlers. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(RESOURCES + "vendor.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", VendorServer::dispatch);
        server.start();
    }

    /** Answers requests whose Host header names host. */
    public static void handle(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
        HttpHandler handler = host == null ? null : hosts.get(host);
        try {
            if (handler == null) fail(exchange, 404, "unknown host");
            else handler.handle(exchange);
        } catch (RuntimeException e) {
            fail(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) exchange.getResponseBody().write(data);
    }

    /** An error answer: {"message": message}. */
    public static void fail(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        send(exchange, status, json.toString());
    }

    /** Sets the Last-Modified header (an HTTP date). */
    public static void lastModified(HttpExchange exchange, Date time) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(time));
    }

    /** A Java array (of numbers, strings or arrays) as a JSON array. */
    public static JsonArray array(Object values) {
        return GSON.toJsonTree(values).getAsJsonArray();
    }
}
