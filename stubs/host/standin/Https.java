/*
 * Stand-in for the outside web: one HTTPS server on port 443 of this machine. The JVM reaches it
 * by settings only: stubs/hosts (jdk.net.hosts.file) maps the app's fixed hosts to 127.0.0.1, and
 * the key and trust store are made by keytool at build time (pom.xml). It answers for
 * script.google.com (Apps Script links: each POST is redirected to a one-time GET on
 * script.googleusercontent.com, as Apps Script does; the sign-in service and the report backend),
 * acme.example (web config, pricing page, published reports, the backend's photo storage),
 * www.googleapis.com (Drive v3) and huggingface.co (the on-phone A-I model file).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class Https {
    static final String SCRIPT = "https://script.google.com/macros/s/";
    /** The sign-in link that the web config publishes. */
    static final String ACCOUNTS = SCRIPT + "AKfycbStandInAccountService01/exec";
    /** The report backend that a paid login hands out. */
    static final String BACKEND = SCRIPT + "AKfycbStandInReportBackend001/exec";
    static final String PLANS = "https://acme.example/inspect/pricing.html";
    /** Published reports, by path on acme.example. */
    static final Map<String, String> reports = new ConcurrentHashMap<>();
    private static final Map<String, String> echoes = new ConcurrentHashMap<>();
    private static HttpsServer server;

    static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("stub.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, pass); }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        km.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(km.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they fail to load.
        tls.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Https::handle);
        server.start();
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String url = "https://" + host + x.getRequestURI().getPath();
            String query = String.valueOf(x.getRequestURI().getQuery());
            String echoed = url.equals("https://script.googleusercontent.com/macros/echo")
                    ? echoes.remove(query.replace("user_content_key=", "")) : null;
            if ((url.equals(ACCOUNTS) || url.equals(BACKEND)) && x.getRequestMethod().equals("POST")) {
                JSONObject call = new JSONObject(body(x));
                String key = UUID.randomUUID().toString();
                echoes.put(key, (url.equals(ACCOUNTS) ? AccountService.answer(call) : Backend.answer(call)).toString());
                x.getResponseHeaders().set("Location", "https://script.googleusercontent.com/macros/echo?user_content_key=" + key);
                send(x, 302, "text/html", "");
            } else if (echoed != null) {
                send(x, 200, "application/json", echoed);
            } else if (url.equals("https://acme.example/inspect/app-config.json")) {
                send(x, 200, "application/json", new JSONObject().put("accounts_url", ACCOUNTS).toString());
            } else if (url.equals(PLANS)) {
                send(x, 200, "text/html", "<h1>Caldatix Inspect plans</h1><p>Team: one price per inspector, billed monthly.</p>");
            } else if (url.startsWith(Backend.STORAGE) && x.getRequestMethod().equals("PUT")) {
                Backend.store(x, url);
            } else if (Drive.serves(url)) {
                Drive.handle(x, url);
            } else if (Model.serves(url)) {
                Model.handle(x);
            } else if (reports.containsKey(url)) {
                send(x, 200, "text/html", reports.get(url));
            } else {
                send(x, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
