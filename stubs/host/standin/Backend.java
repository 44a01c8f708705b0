/*
 * Stand-in for the company's report backend (an Apps Script link with object storage behind it),
 * speaking Api.java's fn/args protocol for the calls UploadService makes. The token must be one
 * that a paid login handed out, and the account must still be paid; the inspections are those of
 * stubs/host/schedule.json. s3Target hands out a one-time signed PUT URL on this machine, the PUT
 * stores the bytes under target/stand-in/s3/<key>, and registerS3 records the shot and answers
 * its number in the inspection.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {
    static final String STORAGE = "https://acme.example/storage/";
    private static final Path FILES = Paths.get("target/stand-in/s3");
    /** The signature of each PUT URL handed out and not used yet, by key. */
    private static final Map<String, String> signatures = new ConcurrentHashMap<>();
    /** The shots registered for each inspection, by pid: their number and key. */
    private static final Map<String, Map<String, JSONObject>> shots = new ConcurrentHashMap<>();

    static synchronized JSONObject answer(JSONObject call) throws Exception {
        JSONArray a = call.optJSONArray("args");
        if (a == null) a = new JSONArray();
        if (!AccountService.paid || !AccountService.backendTokens.containsValue(call.optString("token"))) return AccountService.error("Not allowed");
        String fn = call.optString("fn"), iid = a.optString(0);
        JSONObject meta = a.optJSONObject(1);
        if (!fn.equals("s3Target") && !fn.equals("registerS3")) return AccountService.error("Unknown function " + fn);
        if (!known(iid)) return AccountService.error("Unknown inspection " + iid);
        if (meta == null || meta.optString("pid").isEmpty()) return AccountService.error("No photo details");
        if (fn.equals("s3Target")) {
            String key = iid + "/" + meta.optString("pid") + "." + meta.optString("ext", "jpg");
            String signature = UUID.randomUUID().toString().replace("-", "");
            signatures.put(key, signature);
            return AccountService.ok(new JSONObject().put("mode", "s3").put("key", key).put("url", STORAGE + key + "?signature=" + signature));
        }
        String key = a.optString(2);
        if (!key.startsWith(iid + "/")) return AccountService.error("Wrong place for this photo: " + key + " is not in " + iid);
        if (!Files.isRegularFile(FILES.resolve(key))) return AccountService.error("The photo is not in storage yet");
        Map<String, JSONObject> mine = shots.computeIfAbsent(iid, k -> new ConcurrentHashMap<>());
        JSONObject shot = mine.get(meta.optString("pid"));
        if (shot == null) {
            shot = new JSONObject().put("seq", mine.size() + 1).put("key", key).put("meta", meta);
            mine.put(meta.optString("pid"), shot);
        }
        return AccountService.ok(new JSONObject().put("seq", shot.getInt("seq")));
    }

    /** A PUT to a URL that s3Target signed: stores the bytes once, refuses any other. */
    static void store(HttpExchange x, String url) throws IOException {
        String key = url.substring(STORAGE.length());
        String query = String.valueOf(x.getRequestURI().getQuery());
        if (key.contains("..") || !query.equals("signature=" + signatures.get(key))) {
            Https.send(x, 403, "text/plain", "Signature does not match");
            return;
        }
        signatures.remove(key);
        Path file = FILES.resolve(key);
        Files.createDirectories(file.getParent());
        try (InputStream in = x.getRequestBody()) { Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING); }
        Https.send(x, 200, "text/plain", "");
    }

    private static boolean known(String iid) throws IOException, JSONException {
        JSONArray list = AccountService.schedule();
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("iid").equals(iid)) return true;
        return false;
    }
}
