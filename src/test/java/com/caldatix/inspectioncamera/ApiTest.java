/*
 * Runs Api.call and Api.put against a local HttpServer whose handler picks its reply from the
 * request path, then checks which IOException comes back and whether each ApiException is marked
 * fatal. The backend URL is written to Prefs before each call, so the path a test chooses decides
 * the scripted answer. The handler records the last request method in gotMethod, which lets a test
 * see how a redirect was followed. Each test gets a fresh server on a free port, and the server is
 * stopped after the test.
 */
package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api against a script on this machine that answers each path in its own way. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private HttpServer script;
    private String gotMethod = "";

    @Before public void startScript() throws IOException {
        // Port 0 makes the OS choose a free port, and url() reads the real port back from the
        // bound address.
        script = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        script.createContext("/", this::answer);
        script.start();
    }

    @After public void stopScript() { script.stop(0); }

    /**
     * Any path not matched below gets a 200 JSON body with ok false and the path, less its leading
     * slash, as the error text. getPath() is already decoded, so /Not%20allowed yields the error
     * "Not allowed".
     */
    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        gotMethod = x.getRequestMethod();
        // /lost answers 302 with no Location header, while /moved sends the client on to /broken.
        if (path.equals("/lost")) reply(x, 302, "");
        else if (path.equals("/moved")) { x.getResponseHeaders().set("Location", url("/broken")); reply(x, 302, ""); }
        else if (path.equals("/broken")) reply(x, 500, "Server error");
        else if (path.equals("/page")) reply(x, 200, "<html>Sign in to continue</html>");
        else reply(x, 200, "{\"ok\":false,\"error\":\"" + path.substring(1) + "\"}");
        x.close();
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, because 0 would mean a chunked body of
        // unknown length.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    private String url(String path) { return "http://localhost:" + script.getAddress().getPort() + path; }

    /**
     * Returns the IOException that Api.call raises for the given backend, and fails the test if
     * the call returns normally.
     */
    private IOException callAt(String backend) throws Exception {
        Prefs.put(c, "backend", backend);
        try {
            Api.call(c, "s3Target", "INS-1001", new JSONObject());
        } catch (IOException e) {
            return e;
        }
        throw new AssertionError("No error from " + backend);
    }

    @Test public void onlyMissingSetupAndTheServersRefusalsAreFatal() throws Exception {
        assertTrue(((Api.ApiException) callAt("")).fatal);
        for (String refusal : new String[] { "Not allowed", "Unknown inspection INS-9", "Wrong place 3" }) {
            Api.ApiException e = (Api.ApiException) callAt(url("/" + refusal.replace(" ", "%20")));
            assertEquals(refusal, e.getMessage());
            assertTrue(e.fatal);
        }
        // A scripted error of Timeout comes back non-fatal, unlike the three refusals above.
        assertFalse(((Api.ApiException) callAt(url("/Timeout"))).fatal);
        // An HTML page where JSON was expected gives the setup hint and is not fatal.
        Api.ApiException page = (Api.ApiException) callAt(url("/page"));
        assertEquals("The phone-app link is not answering. Check the setup code.", page.getMessage());
        assertFalse(page.fatal);
    }

    @Test public void aRedirectIsFollowedOnceByGetAndItsFailuresAreNamed() throws Exception {
        // A 302 with no Location header gives a plain IOException rather than an ApiException.
        IOException nowhere = callAt(url("/lost"));
        assertFalse(nowhere instanceof Api.ApiException);
        assertTrue(nowhere.getMessage().contains("No answer from the script"));
        IOException broken = callAt(url("/moved"));
        assertTrue(broken.getMessage().contains("Script answer 500"));
        // Once /moved has sent the client on to /broken, the last request the handler saw was a
        // GET.
        assertEquals("GET", gotMethod);
        assertTrue(callAt(url("/broken")).getMessage().contains("Script error 500"));
    }

    @Test public void aPutThatTheStoreRefusesFails() throws Exception {
        byte[] photo = new byte[1000];
        try {
            // Sends 1000 bytes to /broken, which answers 500.
            Api.put(url("/broken"), "image/jpeg", new ByteArrayInputStream(photo), photo.length);
            fail();
        } catch (IOException e) {
            assertEquals("Hetzner answer 500", e.getMessage());
        }
    }
}
