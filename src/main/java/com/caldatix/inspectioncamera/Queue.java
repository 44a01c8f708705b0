/*
 * Keeps the upload queue as a JSON array that all() loads once from queue.json into the static
 * items field, and that save() writes back through a temporary file and a rename. Every method
 * that reads or changes the queue is synchronized on the class and goes through all(), so that one
 * cached array is the state they share. Workers pick up due items with next() and nextDrive(), and
 * nextDelay() reports how long until the next one is due. The status helpers count and report per
 * iid, and the drop methods either remove items or mark them gone. Each save also prunes finished
 * items once they pass KEEP_MS.
 */
package com.caldatix.inspectioncamera;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent upload queue (JSON file in app files dir). Items carry fields
 * such as iid, pid, uri, seq, takenAt, state, tries, retryAt, error, doneAt,
 * drive and dRetryAt.
 */
final class Queue {
    /**
     * Null until all() first loads it. After that, save() and the drop methods may replace it with
     * a rebuilt array.
     */
    private static JSONArray items;
    /**
     * 30*24*60*60*1000 = 2,592,000,000 ms, which is above the int maximum, so the leading 30L
     * keeps the whole product in long arithmetic.
     */
    private static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000; // finished items are dropped after 30 days

    private static File file(Context c) { return new File(c.getFilesDir(), "queue.json"); }

    /**
     * Reads the file only on the first call. A missing file, a read error or a parse error all
     * leave an empty array. A file that fails to parse stays on disk until the next save
     * overwrites it.
     */
    private static synchronized JSONArray all(Context c) {
        if (items == null) {
            try {
                File f = file(c);
                if (f.exists()) {
                    // The buffer is sized from the file length, so the whole file is read into
                    // memory at once.
                    byte[] b = new byte[(int) f.length()];
                    try (FileInputStream in = new FileInputStream(f)) {
                        // read may return fewer bytes than were asked for, so the loop keeps filling
                        // from the current offset until the buffer is full or the stream ends.
                        int off = 0, r;
                        while (off < b.length && (r = in.read(b, off, b.length - off)) > 0) off += r;
                    }
                    items = new JSONArray(new String(b, StandardCharsets.UTF_8));
                }
            } catch (Exception e) { items = null; }
            if (items == null) items = new JSONArray();
        }
        return items;
    }

    static synchronized void save(Context c) {
        try {
            // Done or gone items are kept for KEEP_MS after they finish, then
            // dropped. A done item whose Drive copy is still waiting is kept
            // regardless of age.
            JSONArray kept = new JSONArray();
            long now = System.currentTimeMillis();
            // all(c) in the loop condition makes sure items is loaded before the loop reads it
            // directly.
            for (int i = 0; i < all(c).length(); i++) {
                JSONObject it = items.getJSONObject(i);
                boolean shipped = "done".equals(it.optString("state")) || "gone".equals(it.optString("state"));
                boolean pendingDrive = "done".equals(it.optString("state")) && "wait".equals(it.optString("drive"));
                // For example, a gone item whose doneAt is 31 days ago is skipped. A done item of
                // the same age whose drive is "wait" is kept. Items that are not done or gone are
                // never pruned, however old they are.
                if (shipped && now - it.optLong("doneAt") > KEEP_MS && !pendingDrive) continue;
                kept.put(it);
            }
            items = kept;
            // Writes to queue.tmp first and renames it over queue.json, so queue.json is replaced
            // only after the full contents have been written.
            File f = new File(c.getFilesDir(), "queue.tmp");
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(items.toString().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes to storage before the rename makes them the live file.
                o.getFD().sync();
            }
            f.renameTo(file(c));
        } catch (Exception ignored) {}
    }

    /**
     * Returns copies rather than the cached objects, so editing the result does not change the
     * queue.
     */
    static synchronized List<JSONObject> list(Context c, String iid) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // Gone items and items without a uri are skipped.
            if (it != null && iid.equals(it.optString("iid")) && !"gone".equals(it.optString("state")) && !it.optString("uri").isEmpty()) {
                // The round trip through toString makes a deep copy. An item that fails to
                // re-parse is left out.
                try { out.add(new JSONObject(it.toString())); } catch (Exception ignored) {}
            }
        }
        // Order by seq, then by takenAt.
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long sa = a.optLong("seq"), sb = b.optLong("seq");
                // Missing seq values read as 0. For example, seq 2 sorts before seq 5. Two items
                // that both have seq 3 are ordered by takenAt, so takenAt 90 comes before takenAt
                // 100.
                if (sa != sb) return sa < sb ? -1 : 1;
                return Long.compare(a.optLong("takenAt"), b.optLong("takenAt"));
            }
        });
        return out;
    }

    /**
     * Matches on iid and uri whatever the state, so an item already marked gone still counts as
     * present.
     */
    static synchronized boolean has(Context c, String iid, String uri) {
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && uri.equals(it.optString("uri")) && iid.equals(it.optString("iid"))) return true;
        }
        return false;
    }

    /**
     * Appends the item as given, with no duplicate check, and persists the queue at once.
     */
    static synchronized void add(Context c, JSONObject item) {
        all(c).put(item);
        save(c);
    }

    /**
     * Returns the first due waiting item in insertion order. A missing retryAt reads as 0, which
     * makes the item due at once. The cached object itself is returned, so changes a caller makes
     * to it become part of the queue and are written on the next save.
     */
    static synchronized JSONObject next(Context c) {
        JSONArray a = all(c);
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && "wait".equals(it.optString("state")) && it.optLong("retryAt") <= now) return it;
        }
        return null;
    }

    /** Next done item whose Drive copy is still waiting and due. */
    static synchronized JSONObject nextDrive(Context c) {
        // Uses the same scan as next(): the first match in insertion order, returned as the live
        // object. A missing dRetryAt counts as due.
        JSONArray a = all(c);
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null
                && "done".equals(it.optString("state"))
                && "wait".equals(it.optString("drive"))
                && it.optLong("dRetryAt") <= now) return it;
        }
        return null;
    }

    /** Drive counts for an iid ("" = all): [done, waiting, failed]. */
    static synchronized int[] driveCounts(Context c, String iid) {
        // The state is not checked, so gone items still count here. Items without a drive value,
        // or with an unlisted one, are not counted.
        int[] n = new int[3];
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // An empty iid matches every item.
            if (it == null || (iid.length() > 0 && !iid.equals(it.optString("iid")))) continue;
            String d = it.optString("drive");
            if ("done".equals(d)) n[0]++;
            else if ("wait".equals(d)) n[1]++;
            else if ("failed".equals(d)) n[2]++;
        }
        return n;
    }

    /** Earliest retry delay (ms) among waiting uploads and, when Drive is on and signed in,
     *  waiting Drive copies; -1 if nothing is waiting. */
    static synchronized long nextDelay(Context c) {
        JSONArray a = all(c);
        long now = System.currentTimeMillis();
        // Waiting Drive copies are considered only when DriveSaver.on is true and needsSignIn is
        // false. Otherwise only waiting uploads set the delay.
        boolean driveWaiting = DriveSaver.on(c) && !DriveSaver.needsSignIn(c);
        // -1 means nothing has been found yet. The best < 0 test lets the first match set the
        // value.
        long best = -1;
        if (driveWaiting) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it != null && "done".equals(it.optString("state")) && "wait".equals(it.optString("drive"))) {
                    // A due time 5000 ms ahead gives 5000. A due time already in the past is
                    // clamped to 0, which means run now.
                    long d = Math.max(0, it.optLong("dRetryAt") - now);
                    if (best < 0 || d < best) best = d;
                }
            }
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && "wait".equals(it.optString("state"))) {
                long d = Math.max(0, it.optLong("retryAt") - now);
                if (best < 0 || d < best) best = d;
            }
        }
        return best;
    }

    /** Counts for an iid (or "" for all), gone items excluded: [total, done, waiting, failed]. */
    static synchronized int[] counts(Context c, String iid) {
        // Gone items are skipped before n[0] is incremented, so they appear in no count.
        int[] n = new int[4];
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || (iid.length() > 0 && !iid.equals(it.optString("iid")))) continue;
            if ("gone".equals(it.optString("state"))) continue;
            n[0]++;
            String s = it.optString("state");
            if ("done".equals(s)) n[1]++;
            else if ("failed".equals(s)) n[3]++;
            else n[2]++;
        }
        return n;
    }

    /** Most recent error message of a not-done item for an iid ("" if none). */
    static synchronized String lastError(Context c, String iid) {
        JSONArray a = all(c);
        // Scans from the end, so "most recent" means the last item in array order. markGone clears
        // the error, so items it marks do not report one here.
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject it = a.optJSONObject(i);
            if (it != null && iid.equals(it.optString("iid")) && !"done".equals(it.optString("state"))
                && it.optString("error").length() > 0) return it.optString("error");
        }
        return "";
    }

    /** Sends every failed item for an iid back to waiting. */
    static synchronized void retryFailed(Context c, String iid) {
        JSONArray a = all(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !iid.equals(it.optString("iid"))) continue;
            try {
                if ("failed".equals(it.optString("state"))) {
                    it.put("state", "wait");
                    // Resetting tries gives the item a fresh run of attempts.
                    it.put("tries", 0);
                }
                // Also clear the backoff of the iid's other items.
                it.put("retryAt", 0);
            } catch (Exception ignored) {}
        }
        // Saves even when no item matched.
        save(c);
    }

    /** Removes an iid's items queued more than 5s before startMs.
     *  Returns how many were dropped. */
    static synchronized int dropBefore(Context c, String iid, long startMs) {
        // A startMs of zero or below drops nothing.
        if (startMs <= 0) return 0;
        JSONArray a = all(c), keep = new JSONArray();
        int dropped = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null) continue;
            // With startMs 1,000,000, an item queued at 994,000 is below 995,000 and is removed.
            // One queued at 996,000 stays. Unlike dropIid, matching items are removed outright
            // rather than marked gone.
            if (iid.equals(it.optString("iid")) && queuedAt(it) < startMs - 5000) { dropped++; continue; }
            keep.put(it);
        }
        // The array is replaced only when something was dropped. Null entries skipped while
        // building keep disappear only in that case.
        if (dropped > 0) {
            items = keep;
            save(c);
        }
        return dropped;
    }

    /** A queued item's timestamp: the base-36 number before the first '-'
     *  of its pid, falling back to takenAt. */
    private static long queuedAt(JSONObject it) {
        // For example, a pid "zz-a" parses "zz" in base 36 to 35*36+35 = 1295. A pid with no dash,
        // or one starting with a dash, or a prefix that is not valid base 36 falls back to
        // takenAt.
        try {
            String pid = it.optString("pid");
            int dash = pid.indexOf('-');
            if (dash > 0) return Long.parseLong(pid.substring(0, dash), 36);
        } catch (Exception ignored) {}
        return it.optLong("takenAt");
    }

    /** Marks all of an iid's items gone; save drops them after KEEP_MS. */
    static synchronized int dropIid(Context c, String iid) {
        // Items stay in the array and only their state changes.
        JSONArray a = all(c), keep = new JSONArray();
        int dropped = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null) continue;
            // Items that are already gone are left alone, so their doneAt, and with it their
            // expiry clock, is not reset.
            if (iid.equals(it.optString("iid")) && !"gone".equals(it.optString("state"))) {
                markGone(it);
                dropped++;
            }
            keep.put(it);
        }
        if (dropped > 0) {
            items = keep;
            save(c);
        }
        return dropped;
    }

    /** Marks an iid's done items with a seq above the given one gone. */
    static synchronized int dropDoneAbove(Context c, String iid, long seq) {
        // The comparison is strict. With seq 5, done items with seq 6 and 7 become gone and the
        // one with seq 5 stays.
        JSONArray a = all(c), keep = new JSONArray();
        int dropped = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null) continue;
            if (iid.equals(it.optString("iid")) && "done".equals(it.optString("state")) && it.optLong("seq") > seq) {
                markGone(it);
                dropped++;
            }
            keep.put(it);
        }
        if (dropped > 0) {
            items = keep;
            save(c);
        }
        return dropped;
    }

    /** Marks an iid's done items whose pid is not in keepPids gone. */
    static synchronized int dropDoneNotIn(Context c, String iid, JSONArray keepPids) {
        // The pids to keep are put in a set for constant-time lookup. Items are marked in place,
        // without rebuilding the array.
        HashSet<String> keep = new HashSet<>();
        for (int i = 0; i < keepPids.length(); i++) keep.add(keepPids.optString(i));
        JSONArray a = all(c);
        int dropped = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || !iid.equals(it.optString("iid"))) continue;
            if (!"done".equals(it.optString("state"))) continue;
            if (keep.contains(it.optString("pid"))) continue;
            markGone(it);
            dropped++;
        }
        if (dropped > 0) save(c);
        return dropped;
    }

    /**
     * Setting doneAt to now starts the KEEP_MS countdown in save from the moment the item is
     * marked gone.
     */
    private static void markGone(JSONObject it) {
        try {
            it.put("state", "gone");
            it.put("doneAt", System.currentTimeMillis());
            it.put("error", "");
        } catch (Exception ignored) {}
    }
}
