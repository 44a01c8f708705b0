/*
 * Sends a JSON function call (token, function name, argument list) by POST to the backend URL
 * stored in Prefs and returns the "result" field of the JSON reply, following a redirect by hand
 * with a plain GET. put streams a file of known length to a signed URL with PUT. read drains a
 * response stream into a UTF-8 string for call. Failures surface as IOException, and ApiException
 * adds a fatal flag for setup and permission errors.
 */
package com.caldatix.inspectioncamera;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    /**
     * fatal is true for a missing backend URL and for the server errors "Not allowed", "Unknown
     * inspection…" and "Wrong place…"; unparseable replies and any other server message are
     * non-fatal.
     */
    static final class ApiException extends IOException {
        final boolean fatal;
        ApiException(String m, boolean fatal) { super(m); this.fatal = fatal; }
    }

    /**
     * Null arguments are sent as JSON null so each argument keeps its position in the array.
     */
    static Object call(Context c, String fn, Object... args) throws JSONException, IOException {
        String backend = Prefs.backendUrl(c);
        if (backend.isEmpty()) throw new ApiException("Not set up", true);
        JSONObject body = new JSONObject();
        try {
            body.put("token", Prefs.token(c));
            body.put("fn", fn);
            JSONArray a = new JSONArray();
            for (Object o : args) a.put(o == null ? JSONObject.NULL : o);
            body.put("args", a);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = (HttpURLConnection) new URL(backend).openConnection();
            // A 3xx reply is handled below by one manual GET to its Location, so the POST body is
            // sent only once.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it again.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream out = conn.getOutputStream();
            out.write(payload);
            out.close();
            int code = conn.getResponseCode();
            String text;
            // A redirect with no Location header is an error. The target is fetched with a GET
            // that carries no body or token.
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location"); conn.disconnect();
                if (loc == null) throw new IOException("No answer from the script");
                HttpURLConnection conn2 = (HttpURLConnection) new URL(loc).openConnection();
                conn2.setConnectTimeout(20000); conn2.setReadTimeout(60000);
                int c2 = conn2.getResponseCode();
                // The error stream is read for 400 and above so the body is still consumed; read
                // turns a null stream into an empty string.
                text = read(c2 >= 400 ? conn2.getErrorStream() : conn2.getInputStream());
                conn2.disconnect();
                if (c2 >= 400) throw new IOException("Script answer " + c2);
            } else {
                text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                conn.disconnect();
                if (code >= 400) throw new IOException("Script error " + code);
            }
            // A body that is not JSON becomes a non-fatal ApiException with a setup hint.
            // ApiExceptions thrown inside are rethrown unchanged so the catch-all does not replace
            // their message and flag.
            try {
                JSONObject r = new JSONObject(text);
                if (!r.optBoolean("ok")) {
                    String msg = r.optString("error", "Error");
                    // For example, "Wrong place 3" is fatal, while "Timeout" is not.
                    boolean fatal = "Not allowed".equals(msg) || msg.startsWith("Unknown inspection") || msg.startsWith("Wrong place");
                    throw new ApiException(msg, fatal);
                }
                // JSONObject.opt returns null when the reply has no "result" key.
                return r.opt("result");
            } catch (ApiException apiError) {
                throw apiError;
            } catch (Exception parse) {
                throw new ApiException("The phone-app link is not answering. Check the setup code.", false);
            }
        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception e) { throw new IOException(e); }
    }

    /**
     * data is read to its end in 64 KB chunks and is not closed here. The byte count is compared
     * with length only after the reply arrives, and any status of 300 or above is an error.
     */
    static void put(String signedUrl, String contentType, InputStream data, long length) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(signedUrl).openConnection();
        conn.setConnectTimeout(20000); conn.setReadTimeout(120000);
        conn.setRequestMethod("PUT"); conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // Fixed-length streaming so the upload never has to fit in memory.
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        byte[] buf = new byte[65536]; long sent = 0; int n;
        while ((n = data.read(buf)) > 0) { out.write(buf, 0, n); sent += n; }
        out.close();
        int code = conn.getResponseCode(); conn.disconnect();
        if (sent != length) throw new IOException("File changed while sending");
        if (code >= 300) throw new IOException("Hetzner answer " + code);
    }

    /**
     * Returns an empty string for a null stream, which getErrorStream can give. It closes the
     * stream and holds the whole body in memory.
     */
    static String read(InputStream is) throws IOException {
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
