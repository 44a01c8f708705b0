/*
 * Stand-in for the model host: huggingface.co serves the on-phone A-I model's path
 * (ModelStore.URL), whole or from a Range start, as ModelDownloadService asks for it. The real
 * model can't be had here, so it serves a file that it makes once, at the model's length, in
 * target/stand-in/model/: zeros (sparse on disk) ending in a mebibyte of text. Its SHA-256 is not
 * the model's, so a download of it ends in the service's checksum check.
 */
package standin;

import com.caldatix.inspectioncamera.ModelStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Model {
    private static final File FILE = new File("target/stand-in/model", ModelStore.FILE_NAME);
    private static final int TAIL = 1 << 20;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static boolean serves(String url) { return url.equals(ModelStore.URL); }

    static void handle(HttpExchange x) throws IOException {
        make();
        long size = FILE.length();
        long from = 0, to = size - 1;
        Matcher range = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        boolean ranged = range.matches();
        if (ranged) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + size);
                Https.send(x, 416, "text/plain", "");
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(FILE, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static synchronized void make() throws IOException {
        if (FILE.length() == ModelStore.SIZE) return;
        FILE.getParentFile().mkdirs();
        byte[] line = "Caldatix Inspect stand-in: not the on-phone A-I model.\n".getBytes(StandardCharsets.US_ASCII);
        byte[] tail = new byte[TAIL];
        for (int i = 0; i < TAIL; i++) tail[i] = line[i % line.length];
        try (RandomAccessFile out = new RandomAccessFile(FILE, "rw")) {
            out.setLength(ModelStore.SIZE);
            out.seek(ModelStore.SIZE - TAIL);
            out.write(tail);
        }
    }
}
