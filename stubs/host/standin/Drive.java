/*
 * Stand-in for Google Drive's v3 web API on www.googleapis.com: a small working replacement for
 * the calls DriveSaver makes (about, files list by q, files get, folder create, multipart and
 * resumable upload). It takes only a bearer token in the form that the Google sign-in stand-in
 * grants ("ya29.<account email, base64>.<random>") and keeps each account's files on disk under
 * target/stand-in/drive/<email>/: <id>.json holds a file's metadata and <id> its bytes. "root"
 * is the account's My Drive; a parent that isn't there answers 404, as Drive does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Drive {
    static final String API = "https://www.googleapis.com/drive/v3/";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files";
    private static final Path FILES = Paths.get("target/stand-in/drive");
    private static final Pattern TOKEN = Pattern.compile("Bearer ya29\\.([A-Za-z0-9_-]+)\\.[0-9a-f-]{36}");
    /** One term of a files list query, as DriveSaver writes them. */
    private static final Pattern TERM = Pattern.compile("name='((?:[^'\\\\]|\\\\.)*)'|mimeType='([^']*)'"
            + "|'([^']*)' in parents|trashed=(true|false)|appProperties has \\{ key='([^']*)' and value='([^']*)' \\}");
    /** Resumable uploads opened and not sent yet, by upload id: the owner's folder, metadata and length. */
    private static final Map<String, Object[]> sessions = new HashMap<>();

    static boolean serves(String url) { return url.startsWith(API) || url.equals(UPLOAD); }

    static synchronized void handle(HttpExchange x, String url) throws Exception {
        String method = x.getRequestMethod();
        Map<String, String> query = params(x.getRequestURI().getRawQuery());
        try {
            if (url.equals(UPLOAD) && method.equals("PUT")) {
                // The session URL is the upload's credential: Drive asks no token here.
                Object[] s = sessions.remove(query.get("upload_id"));
                if (s == null) throw new FileNotFoundException("No such upload");
                byte[] bytes = bytes(x);
                // The whole file must come in one PUT, and any other length answers 400; Drive
                // also takes the bytes in chunks with Content-Range, answering 308 until the last
                // one.
                if (bytes.length != (Long) s[2]) throw new IllegalArgumentException("Expected " + s[2] + " bytes, got " + bytes.length);
                // Only the new id is answered, where Drive by default also gives kind, name and
                // mimeType.
                Https.send(x, 200, "application/json", new JSONObject().put("id", create((Path) s[0], (JSONObject) s[1], bytes)).toString());
                return;
            }
            Matcher token = TOKEN.matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
            if (!token.matches()) {
                Https.send(x, 401, "application/json", error(401, "Invalid Credentials"));
                return;
            }
            String owner = new String(Base64.getUrlDecoder().decode(token.group(1)), StandardCharsets.UTF_8);
            Path mine = FILES.resolve(owner);
            String answer;
            if (method.equals("GET") && url.equals(API + "about")) {
                answer = new JSONObject().put("user", new JSONObject().put("emailAddress", owner)).toString();
            } else if (method.equals("GET") && url.equals(API + "files")) {
                // With no q, only files not in the trash are listed, whereas Drive's default
                // includes trashed ones. Every match comes back in one page with all its stored
                // fields, since pageSize, pageToken and fields are ignored and no nextPageToken is
                // given.
                answer = new JSONObject().put("files", list(mine, query.getOrDefault("q", "trashed=false"))).toString();
            } else if (method.equals("GET") && url.startsWith(API + "files/")) {
                // The metadata is always answered and alt=media is ignored, so a file's bytes
                // can't be downloaded here as they can from Drive.
                answer = read(mine, url.substring((API + "files/").length())).toString();
            } else if (method.equals("POST") && url.equals(API + "files")) {
                answer = new JSONObject().put("id", create(mine, new JSONObject(Https.body(x)), null)).toString();
            } else if (method.equals("POST") && url.equals(UPLOAD) && "multipart".equals(query.get("uploadType"))) {
                answer = multipart(x, mine);
            } else if (method.equals("POST") && url.equals(UPLOAD) && "resumable".equals(query.get("uploadType"))) {
                JSONObject meta = new JSONObject(Https.body(x));
                parents(mine, meta);
                String id = UUID.randomUUID().toString().replace("-", "");
                meta.put("mimeType", meta.optString("mimeType", x.getRequestHeaders().getFirst("X-Upload-Content-Type")));
                sessions.put(id, new Object[] {mine, meta, Long.parseLong(x.getRequestHeaders().getFirst("X-Upload-Content-Length"))});
                x.getResponseHeaders().set("Location", UPLOAD + "?uploadType=resumable&upload_id=" + id);
                answer = "";
            } else {
                throw new FileNotFoundException("Not found");
            }
            Https.send(x, 200, "application/json", answer);
        } catch (FileNotFoundException e) {
            Https.send(x, 404, "application/json", error(404, "File not found: " + e.getMessage()));
        } catch (IllegalArgumentException e) {
            Https.send(x, 400, "application/json", error(400, e.getMessage()));
        }
    }

    /** The account's files that match every term of the query. */
    private static JSONArray list(Path mine, String q) throws Exception {
        // Only the terms in TERM, joined by " and ", are understood; or, not, contains,
        // parentheses and other spacing, all of which Drive accepts, answer 400 here.
        List<Predicate<JSONObject>> terms = new ArrayList<>();
        Matcher m = TERM.matcher(q);
        for (int at = 0; ; at += 5) {
            m.region(at, q.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("Invalid Value: " + q);
            if (m.group(1) != null) {
                String name = m.group(1).replaceAll("\\\\(.)", "$1");
                terms.add(f -> f.optString("name").equals(name));
            } else if (m.group(2) != null) {
                String type = m.group(2);
                terms.add(f -> f.optString("mimeType").equals(type));
            } else if (m.group(3) != null) {
                String parent = folder(mine, m.group(3));
                terms.add(f -> {
                    JSONArray parents = f.optJSONArray("parents");
                    for (int i = 0; parents != null && i < parents.length(); i++) if (parent.equals(parents.optString(i))) return true;
                    return false;
                });
            } else if (m.group(4) != null) {
                boolean trashed = Boolean.parseBoolean(m.group(4));
                terms.add(f -> f.optBoolean("trashed") == trashed);
            } else {
                String key = m.group(5), value = m.group(6);
                terms.add(f -> f.optJSONObject("appProperties") != null && value.equals(f.optJSONObject("appProperties").optString(key, null)));
            }
            at = m.end();
            if (at == q.length()) break;
            if (!q.startsWith(" and ", at)) throw new IllegalArgumentException("Invalid Value: " + q);
        }
        JSONArray found = new JSONArray();
        if (!Files.isDirectory(mine)) return found;
        List<Path> all;
        try (Stream<Path> files = Files.list(mine)) { all = files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList()); }
        for (Path p : all) {
            JSONObject f = json(p);
            if (terms.stream().allMatch(t -> t.test(f))) found.put(f);
        }
        return found;
    }

    private static JSONObject read(Path mine, String id) throws Exception {
        Path meta = mine.resolve(id + ".json");
        if (!Files.isRegularFile(meta)) throw new FileNotFoundException(id);
        return json(meta);
    }

    private static JSONObject json(Path meta) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(meta), StandardCharsets.UTF_8));
    }

    /** "root", or the id of one of the account's folders. */
    private static String folder(Path mine, String id) throws Exception {
        if (!id.equals("root") && !read(mine, id).optString("mimeType").equals("application/vnd.google-apps.folder")) {
            throw new IllegalArgumentException("Not a folder: " + id);
        }
        return id;
    }

    private static JSONArray parents(Path mine, JSONObject meta) throws Exception {
        JSONArray parents = meta.optJSONArray("parents");
        if (parents == null) parents = new JSONArray().put("root");
        for (int i = 0; i < parents.length(); i++) folder(mine, parents.getString(i));
        return parents;
    }

    /** Stores a new file (a folder when bytes is null) under its parents and answers its id. */
    private static String create(Path mine, JSONObject meta, byte[] bytes) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject f = new JSONObject().put("id", id).put("name", meta.optString("name", "Untitled"))
                .put("mimeType", meta.optString("mimeType", "application/octet-stream"))
                .put("parents", parents(mine, meta)).put("trashed", false)
                .put("description", meta.optString("description"))
                .put("appProperties", meta.optJSONObject("appProperties") == null ? new JSONObject() : meta.getJSONObject("appProperties"));
        Files.createDirectories(mine);
        if (bytes != null) Files.write(mine.resolve(id), bytes);
        Files.write(mine.resolve(id + ".json"), f.toString().getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** A multipart/related upload: the metadata JSON part, then the media part. */
    private static String multipart(HttpExchange x, Path mine) throws Exception {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/related; boundary=")) throw new IllegalArgumentException("Not a multipart/related body");
        // ISO-8859-1 keeps each byte as one char, so the media part's bytes come back unchanged.
        String[] parts = ("\r\n" + new String(bytes(x), StandardCharsets.ISO_8859_1))
                .split(Pattern.quote("\r\n--" + type.substring(type.indexOf('=') + 1)), -1);
        if (parts.length != 4 || !parts[3].startsWith("--")) throw new IllegalArgumentException("Malformed multipart body");
        String[] headers = new String[3], content = new String[3];
        for (int i = 1; i < 3; i++) {
            int end = parts[i].indexOf("\r\n\r\n");
            if (end < 0) throw new IllegalArgumentException("Malformed multipart body");
            headers[i] = parts[i].substring(0, end);
            content[i] = parts[i].substring(end + 4);
        }
        JSONObject meta = new JSONObject(new String(content[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        String media = headers[2].replaceFirst("(?is).*content-type:\\s*", "").trim();
        meta.put("mimeType", meta.optString("mimeType", media));
        return new JSONObject().put("id", create(mine, meta, content[2].getBytes(StandardCharsets.ISO_8859_1))).toString();
    }

    private static byte[] bytes(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return in.readAllBytes(); }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /**
     * Drive's error body also carries an errors array, while this one has only code and message.
     */
    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }
}
