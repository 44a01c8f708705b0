/*
 * Uploads camera shots for an inspection in the background, as a foreground service that stays
 * alive while a house is watched or uploads are pending. MediaStore change callbacks, start
 * commands and closeIfOver call scanNow, which turns new DCIM images and videos into JSON queue
 * items through enqueue. A single worker thread runs work(), which sends due items through
 * sendOne, passes finished ones to DriveSaver when nothing else is due, and otherwise sleeps on
 * the wake monitor until poke(), a timeout or the next retry. Threads share the running flag, the
 * wake monitor, the watchEnded fields and Prefs keys such as watch_iid, watch_since and
 * watch_last. Clearing watch_iid through stopWatching ends scanning, and once the queue is empty
 * the worker stops the service.
 */
package com.caldatix.inspectioncamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Foreground service that uploads queued photos and videos. While a house is
 * watched, a MediaStore observer picks up new camera shots and queues them.
 */
public class UploadService extends Service {

    /**
     * Actions read by onStartCommand; a null intent counts as ACTION_KICK, and every action, known
     * or not, also schedules an immediate scan and wakes the worker.
     */
    static final String ACTION_WATCH = "watch";
    static final String ACTION_STOP_WATCH = "stop_watch";
    static final String ACTION_KICK = "kick";

    /**
     * One channel serves both notifications; NOTE_ID is the ongoing foreground notice and DONE_ID
     * the one-off "all sent" notice, so posting one never replaces the other.
     */
    private static final String CHANNEL = "uploads";
    private static final int NOTE_ID = 7;
    private static final int DONE_ID = 9;
    /**
     * Cap in pixels on the long side of an uploaded photo, used both to pick the decode sample
     * size and the final scale in shrink.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * The worker runs work(); it sleeps on wake, and running is cleared only in onDestroy, which
     * lets the loop end after its next wake-up.
     */
    private Thread worker;
    private final Object wake = new Object();
    private volatile boolean running = true;
    /**
     * Partial wake lock taken with a ten-minute timeout around each send or Drive save and
     * released before every idle wait.
     */
    private PowerManager.WakeLock lock;

    /**
     * Observer callbacks run on scanHandler's thread, so the MediaStore queries in scan stay off
     * the main thread.
     */
    private ContentObserver observer;
    private HandlerThread scanThread;
    private Handler scanHandler;

    /** Who just left a watch, to announce once their line drains. */
    private volatile String watchEnded = "";
    /**
     * Set together with watchEnded in stopWatching and read by sayAllSent; an empty watchEnded
     * means there is nothing to announce.
     */
    private volatile String watchEndedAddress = "";

    /**
     * A single Runnable instance, so removeCallbacks in scheduleScan can cancel a scan that is
     * already pending.
     */
    private final Runnable scanTask = new Runnable() {
        @Override public void run() { scanNow(); }
    };

    /**
     * startForegroundService obliges the service to call startForeground soon, which is why
     * onStartCommand calls goForeground on every start.
     */
    static void send(Context context, String action) {
        Intent intent = new Intent(context, UploadService.class).setAction(action);
        context.startForegroundService(intent);
    }

    /**
     * A house counts as watched while watch_iid is non-empty; stopWatching ends the watch by
     * writing an empty string.
     */
    static boolean watching(Context context) {
        return !Prefs.get(context, "watch_iid").isEmpty();
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; IMPORTANCE_LOW keeps the ongoing progress notice
        // silent.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Photo uploads",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // Goes foreground before any other setup, so a slow start cannot miss the foreground
        // deadline.
        goForeground();

        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "inspcam:upload");
        // Not reference counted, so the repeated acquire calls in work() don't stack up and a
        // single release frees the lock.
        lock.setReferenceCounted(false);

        scanThread = new HandlerThread("scan");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        observer = new ContentObserver(scanHandler) {
            // Every change pushes the scan 1.5 s out, so a burst of changes, such as a video still
            // being written, leads to one scan after things settle.
            @Override public void onChange(boolean selfChange) { scheduleScan(1500); }
            @Override public void onChange(boolean selfChange, Uri uri) { scheduleScan(1500); }
        };
        ContentResolver resolver = getContentResolver();
        // The true flag also reports changes to descendant URIs of each collection.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);

        worker = new Thread(new Runnable() {
            @Override public void run() { work(); }
        }, "upload");
        worker.start();

        // If registration throws, the worker only loses these early wake-ups; its timed waits
        // still make it poll.
        try {
            // Plugging in power or a connectivity change can make uploads allowed again, so the
            // receiver pokes the worker instead of letting it sit out its timeout.
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(plugged, filter);
        } catch (Exception ignored) { }
    }

    private final BroadcastReceiver plugged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { poke(); }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground();
        String action = intent == null ? ACTION_KICK : String.valueOf(intent.getAction());
        // Stamping watch_last restarts the three-hour quiet clock checked in closeIfOver.
        if (ACTION_WATCH.equals(action)) Prefs.putLong(this, "watch_last", System.currentTimeMillis());
        if (ACTION_STOP_WATCH.equals(action)) {
            // Scans once more before clearing the watch, so shots taken just before "Done" are
            // still queued under this house; after stopWatching, scanNow returns at once.
            scanNow();
            stopWatching();
        }
        scheduleScan(0);
        poke();
        // With START_STICKY a restart brings a null intent, which is handled as a kick.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        try { unregisterReceiver(plugged); } catch (Exception ignored) { }
        // Clears running and then pokes, so a worker blocked in wake.wait returns and leaves its
        // loop; the thread is not joined.
        running = false;
        poke();
        try { getContentResolver().unregisterContentObserver(observer); } catch (Exception ignored) { }
        scanThread.quitSafely();
        if (lock.isHeld()) lock.release();
        super.onDestroy();
    }

    private void goForeground() {
        Notification note = note();
        try {
            // On API 29 and up the data sync service type is declared; if going foreground throws,
            // the service stops itself.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE_ID, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTE_ID, note);
            }
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Both timeout callbacks stop the service when the system ends its allowed foreground time.
     */
    @Override public void onTimeout(int startId) { stopSelf(); }
    @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

    /**
     * The notification text reads counts index 1 as sent, 2 as waiting and 3 as needing a look;
     * for example sent 12, waiting 3 and none flagged gives "12 sent, 3 waiting", plus the power
     * wait reason when Power forbids uploading.
     */
    private Notification note() {
        String iid = Prefs.get(this, "watch_iid");
        int[] counts = Queue.counts(this, iid.isEmpty() ? "" : iid);
        String title = iid.isEmpty() ? "Sending inspection photos"
                : "Watching your camera: " + Prefs.get(this, "watch_address");
        String body = counts[1] + " sent" + (counts[2] > 0 ? ", " + counts[2] + " waiting" : "")
                + (counts[3] > 0 ? ", " + counts[3] + " need a look" : "");
        if (counts[2] > 0 && !Power.mayUpload(this)) body += ". " + Power.waitWhy(this);

        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(title).setContentText(body)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
        if (!iid.isEmpty()) {
            // Request codes 0, 1 and 2 keep the open, done-with-house and done-notification
            // PendingIntents apart; this one restarts the service with ACTION_STOP_WATCH.
            PendingIntent end = PendingIntent.getForegroundService(this, 1,
                    new Intent(this, UploadService.class).setAction(ACTION_STOP_WATCH),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, "Done with this house", end).build());
        }
        return builder.build();
    }

    /**
     * Does nothing when no house is watched, so repeated calls are harmless; it keeps the ended
     * iid and address so sayAllSent can announce once that house's waiting count reaches zero.
     */
    private void stopWatching() {
        String iid = Prefs.get(this, "watch_iid");
        if (iid.isEmpty()) return;
        String address = Prefs.get(this, "watch_address");
        Prefs.put(this, "watch_iid", "");
        // The change broadcast is limited to this app's package.
        sendBroadcast(new Intent("com.caldatix.inspectioncamera.CHANGED").setPackage(getPackageName()));
        watchEnded = iid;
        watchEndedAddress = address;
        refreshNote();
        poke();
    }

    /** When a finished house drains, say so with a one-off notification. */
    private void sayAllSent() {
        // Called on each idle pass of the worker; while the ended house still has waiting items it
        // returns early and tries again next pass, and watchEnded is cleared even when posting
        // throws, so the notice is tried at most once.
        if (watchEnded.isEmpty()) return;
        int[] counts = Queue.counts(this, watchEnded);
        if (counts[2] > 0) return;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder note = new Notification.Builder(this, CHANNEL);
            note.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle((counts[3] > 0 ? "Finished: " : "All photos sent: ") + watchEndedAddress)
                    .setContentText(counts[1] + " sent" + (counts[3] > 0
                            ? ", " + counts[3] + " need a look in the app" : ". Nothing left on this phone."))
                    .setContentIntent(PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            manager.notify(DONE_ID, note.build());
        } catch (Exception ignored) { }
        watchEnded = "";
    }

    /** Close a watched house by itself when its day has passed, or when it has
     *  gone quiet for three hours with nothing left waiting. */
    private void closeIfOver() {
        // Runs on each idle pass of the worker and does nothing unless a house is watched.
        String iid = Prefs.get(this, "watch_iid");
        if (iid.isEmpty()) return;
        boolean pastDay = false;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // An iid of ten or more characters that does not begin with today's yyyy-MM-dd in the
        // fixed US Eastern zone is past its day; shorter iids are never closed this way.
        if (iid.length() >= 10 && !iid.startsWith(day.format(new Date()))) pastDay = true;
        // Uses the later of the last activity and the watch start; if both are 0, quiet stays
        // false. The limit 3 * 3,600,000 ms is three hours.
        long touched = Math.max(Prefs.getLong(this, "watch_last"), Prefs.getLong(this, "watch_since"));
        boolean quiet = touched > 0 && System.currentTimeMillis() - touched > 3 * 3600_000L
                && Queue.counts(this, iid)[2] == 0;
        if (pastDay || quiet) {
            // Scans before stopping so the last shots are still queued for this house.
            scanNow();
            stopWatching();
        }
    }

    private void refreshNote() {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ID, note());
        } catch (Exception ignored) { }
        sendBroadcast(new Intent("com.caldatix.inspectioncamera.CHANGED").setPackage(getPackageName()));
    }

    private void poke() {
        // Wakes a worker blocked in wake.wait; the worker recomputes its state on every loop.
        synchronized (wake) { wake.notifyAll(); }
    }

    public void scheduleScan(long delay) {
        // Cancelling first leaves at most one scan pending; a delay of 0 runs it as soon as the
        // scan thread is free.
        scanHandler.removeCallbacks(scanTask);
        scanHandler.postDelayed(scanTask, delay);
    }

    public void scanNow() {
        // May run on the scan thread, on the main thread from onStartCommand, or on the worker
        // through closeIfOver; scan is synchronized, so Queue.has in it skips shots that another
        // scan has already queued.
        String iid = Prefs.get(this, "watch_iid");
        if (iid.isEmpty()) return;
        long since = Prefs.getLong(this, "watch_since");
        // Videos are scanned before photos; the result counts newly queued shots from both.
        int found = scan(iid, since, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video")
                + scan(iid, since, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo");
        if (found > 0) { refreshNote(); poke(); }
    }

    /** Only shots under DCIM count; screenshots and screen recordings stay
     *  out of the roll. */
    private synchronized int scan(String iid, long since, Uri media, String kind) {
        int found = 0;
        Cursor cursor = null;
        try {
            // RELATIVE_PATH holds a folder path such as "DCIM/Camera/" on API 29 and up; DATA
            // holds the full file path before that. Both are lowercased below so "dcim/" matches
            // either case.
            String column = Build.VERSION.SDK_INT >= 29 ? MediaStore.MediaColumns.RELATIVE_PATH
                    : MediaStore.MediaColumns.DATA;
            String[] columns = { "_id", MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.MIME_TYPE, column, "datetaken" };
            cursor = getContentResolver().query(media, columns,
                    MediaStore.MediaColumns.DATE_ADDED + " >= ?",
                    new String[] { String.valueOf(since / 1000 - 2) },
                    MediaStore.MediaColumns.DATE_ADDED + " ASC");
            if (cursor == null) return 0;
            while (cursor.moveToNext()) {
                // String.valueOf turns a null path into "null", which has no "dcim/" and is
                // skipped.
                String path = String.valueOf(cursor.getString(3)).toLowerCase();
                if (!path.contains("dcim/")) continue;
                if (path.contains("screenshot") || path.contains("screen record")) continue;
                Uri uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                if (Queue.has(this, iid, uri.toString())) continue;
                enqueue(this, iid, uri, kind, cursor.getString(2),
                        cursor.isNull(4) ? cursor.getLong(1) * 1000L : cursor.getLong(4));
                found++;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return found;
    }

    /**
     * Static and synchronized on the class, so concurrent callers get distinct per-house seq
     * values from the seq_<iid> counter.
     */
    static synchronized void enqueue(Context context, String iid, Uri uri,
                                     String kind, String mime, long takenAt) {
        try {
            long seq = Prefs.getLong(context, "seq_" + iid) + 1;
            Prefs.putLong(context, "seq_" + iid, seq);
            JSONObject item = new JSONObject();
            // The pid is the current time in base 36, then "-a", then a random base-36 suffix.
            item.put("pid", Long.toString(System.currentTimeMillis(), 36)
                    + "-a" + Long.toString((long) (Math.random() * 60466176), 36));
            item.put("iid", iid);
            item.put("seq", seq);
            item.put("uri", uri.toString());
            item.put("kind", kind);
            item.put("mime", mime == null ? "" : mime);
            // A takenAt of 0 or less falls back to now.
            item.put("takenAt", takenAt > 0 ? takenAt : System.currentTimeMillis());
            // New items start waiting with no tries and no retry time; fail() and the queue read
            // these fields later.
            item.put("state", "wait");
            item.put("tries", 0);
            item.put("retryAt", 0);
            item.put("addr", Prefs.get(context, "watch_address"));
            String pendingNote = Prefs.get(context, "pending_note");
            String pendingSection = Prefs.get(context, "pending_sec");
            String pendingType = Prefs.get(context, "pending_type");
            String pendingStamp = Prefs.get(context, "pending_stamp");
            // A pending stamp attaches only to a photo and is cleared then; for a video it stays
            // for the next photo.
            if (pendingStamp.length() > 0 && "photo".equals(kind)) {
                item.put("stamp", pendingStamp);
                Prefs.put(context, "pending_stamp", "");
            }
            // A pending note, section and type go with this shot and are then
            // cleared; a pitch note also marks the house.
            if (pendingNote.length() > 0 || pendingSection.length() > 0) {
                item.put("note", pendingNote);
                if (Watch.isPitchNote(pendingNote)) Prefs.put(context, "pitch_" + iid, "1");
                if (pendingSection.length() > 0) item.put("section", pendingSection);
                if (pendingType.length() > 0) item.put("type", pendingType);
                Prefs.put(context, "pending_note", "");
                Prefs.put(context, "pending_sec", "");
                Prefs.put(context, "pending_type", "");
            }
            // Room goes in its own field and also leads the caption.
            String room = Prefs.get(context, "room_" + iid);
            if (room.length() > 0) {
                item.put("room", room);
                String stamped = item.optString("note", "");
                item.put("note", stamped.length() > 0 ? room + ": " + stamped : room);
            }
            Queue.add(context, item);
            // A new shot counts as activity on the watch.
            Prefs.putLong(context, "watch_last", System.currentTimeMillis());
        } catch (Exception ignored) { }
    }

    /**
     * Any active network counts as online; whether it actually reaches the server is not checked.
     */
    private boolean online() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() != null;
    }

    /**
     * Each pass prefers due uploads, then Drive saves, then an idle wait; Drive work runs only
     * when uploads are allowed but none is due.
     */
    public void work() {
        while (running) {
            boolean allowed = online() && Power.mayUpload(this);
            JSONObject next = allowed ? Queue.next(this) : null;
            JSONObject toDrive = null;
            // Drive saves run only while DriveSaver is on and needs no sign-in.
            if (next == null && allowed && DriveSaver.on(this) && !DriveSaver.needsSignIn(this)) {
                toDrive = Queue.nextDrive(this);
            }
            if (toDrive != null) {
                // The timeout frees the wake lock even if a save hangs.
                lock.acquire(10 * 60 * 1000L);
                saveToDrive(toDrive);
                Queue.save(this);
                refreshNote();
                // Loops straight back so an upload that became due outranks the next Drive item.
                continue;
            }
            if (next == null) {
                closeIfOver();
                // A negative delay is read as nothing pending; otherwise it is treated as
                // milliseconds to the next retry.
                long delay = Queue.nextDelay(this);
                if (delay < 0) sayAllSent();
                // Nothing left to do and no house watched: let the service go.
                if (delay < 0 && !watching(this)) {
                    if (lock.isHeld()) lock.release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
                if (lock.isHeld()) lock.release();
                synchronized (wake) {
                    try {
                        // Waits 30 s when nothing is pending, 60 s when online but held back by
                        // Power, else the delay clamped to 1–15 s: 40,000 becomes 15,000 and 200
                        // becomes 1000.
                        wake.wait(delay < 0 ? 30_000
                                : (!allowed && online() ? 60_000
                                : Math.max(1000, Math.min(delay, 15_000))));
                    } catch (InterruptedException ignored) { return; }
                }
                continue;
            }
            lock.acquire(10 * 60 * 1000L);
            // sendOne changes the item in place; Queue.save then persists the new state.
            sendOne(next);
            Queue.save(this);
            refreshNote();
        }
    }

    /**
     * Works in two phases: upload the bytes to the URL that "s3Target" returns, keep the returned
     * key on the item and save at once, then call "registerS3"; if registration fails, the retry
     * finds the key and skips the upload.
     */
    private void sendOne(JSONObject item) {
        try {
            String iid = item.getString("iid");
            Uri uri = Uri.parse(item.getString("uri"));
            boolean video = "video".equals(item.optString("kind"));
            JSONObject meta = new JSONObject();
            meta.put("pid", item.getString("pid"));
            meta.put("iid", iid);
            meta.put("seq", item.getLong("seq"));
            // Items without a section or type are sent as "auto" and "info".
            meta.put("section", item.optString("section", "auto"));
            meta.put("type", item.optString("type", "info"));
            meta.put("fourpt", false);
            meta.put("wind", false);
            meta.put("note", item.optString("note", ""));
            meta.put("room", item.optString("room", ""));
            meta.put("takenAt", item.optLong("takenAt"));
            meta.put("source", "android");
            meta.put("by", Prefs.get(this, "inspector"));

            String mime;
            long bytes;
            byte[] small = null;
            if (video) {
                mime = item.optString("mime");
                if (mime.isEmpty()) mime = "video/mp4";
                bytes = sizeOf(uri);
                meta.put("kind", "video");
                meta.put("mime", mime);
                meta.put("bytes", bytes);
                // The extension follows the MIME type: quicktime gives mov, 3gp gives 3gp,
                // anything else mp4.
                meta.put("ext", mime.contains("quicktime") ? "mov"
                        : (mime.contains("3gp") ? "3gp" : "mp4"));
                meta.put("seconds", durationOf(uri));
            } else {
                int[] size = new int[2];
                // Photos are shrunk first, so bytes is the JPEG length and w and h are the upright
                // output size.
                small = shrink(uri, size, item.optString("stamp"));
                bytes = small.length;
                mime = "image/jpeg";
                meta.put("kind", "photo");
                meta.put("w", size[0]);
                meta.put("h", size[1]);
                meta.put("bytes", bytes);
            }

            String key = item.optString("key");
            if (key.isEmpty()) {
                JSONObject target = (JSONObject) Api.call(this, "s3Target", iid, meta);
                if (!"s3".equals(target.optString("mode")))
                    throw new Api.ApiException("Hetzner key is not saved in the script", false);
                InputStream body;
                // A video is streamed from the content resolver; a photo is sent from the shrunk
                // bytes in memory.
                if (video) body = getContentResolver().openInputStream(uri);
                else body = new ByteArrayInputStream(small);
                if (body == null) throw new FileNotFoundException("Shot is gone from the phone");
                try {
                    Api.put(target.getString("url"), mime, body, bytes);
                } finally {
                    body.close();
                }
                key = target.getString("key");
                item.put("key", key);
                Queue.save(this);
            }

            Object result = Api.call(this, "registerS3", iid, meta, key);
            if (result instanceof JSONObject && ((JSONObject) result).has("seq"))
                item.put("serverSeq", ((JSONObject) result).optLong("seq"));
            item.put("state", "done");
            item.put("doneAt", System.currentTimeMillis());
            item.put("error", "");
            // The Drive follow-up is marked waiting only if DriveSaver is on when the upload
            // completes.
            if (DriveSaver.on(this)) {
                item.put("drive", "wait");
                item.put("dRetryAt", 0);
            }
        } catch (Api.ApiException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            // An inspection the server no longer knows is dropped from the
            // queue instead of being retried or marked failed.
            if (message.startsWith("Unknown inspection")) Queue.dropIid(this, item.optString("iid"));
            else fail(item, message, e.fatal);
        } catch (FileNotFoundException | SecurityException e) {
            // A shot that is missing or no longer readable fails at once without retries.
            fail(item, "This shot is no longer on the phone", true);
        } catch (Exception e) {
            // Any other error counts as a try and is retried with backoff.
            fail(item, e.getMessage() == null ? e.toString() : e.getMessage(), false);
        }
    }

    /** Saves one shot through DriveSaver. Only runs when no upload is waiting,
     *  so Drive never holds up the main queue. */
    private void saveToDrive(JSONObject item) {
        try {
            Uri uri = Uri.parse(item.getString("uri"));
            byte[] small = null;
            Uri videoUri = null;
            String mime = "";
            long size = 0;
            if ("video".equals(item.optString("kind"))) {
                mime = item.optString("mime");
                if (mime.isEmpty()) mime = "video/mp4";
                size = sizeOf(uri);
                videoUri = uri;
            } else {
                small = shrink(uri, new int[2], item.optString("stamp"));
            }
            DriveSaver.save(this, item, small, videoUri, mime, size);
            item.put("drive", "done");
            item.put("dError", "");
        } catch (DriveSaver.NeedsSignIn e) {
            try { item.put("dError", e.getMessage()); } catch (Exception ignored) { }
        } catch (FileNotFoundException | SecurityException e) {
            try {
                item.put("drive", "failed");
                item.put("dError", "This shot is no longer on the phone");
            } catch (Exception ignored) { }
        } catch (Exception e) {
            try {
                int tries = item.optInt("dTries") + 1;
                item.put("dTries", tries);
                item.put("dError", e.getMessage() == null ? e.toString() : e.getMessage());
                if (tries >= 12) item.put("drive", "failed");
                else item.put("dRetryAt",
                        System.currentTimeMillis() + Math.min(10 * 60_000L, 5000L * tries * tries));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Backoff is 3000·tries² ms capped at two minutes: try 1 waits 3 s, try 5 75 s, try 7 would be
     * 147 s but waits 120 s; a fatal error or the 25th try marks the item failed.
     */
    private void fail(JSONObject item, String message, boolean fatal) {
        try {
            int tries = item.optInt("tries") + 1;
            item.put("tries", tries);
            item.put("error", message);
            if (fatal || tries >= 25) item.put("state", "failed");
            else item.put("retryAt",
                    System.currentTimeMillis() + Math.min(120_000L, 3000L * tries * tries));
        } catch (Exception ignored) { }
    }

    /**
     * Asks the provider for the size column first and falls back to the file descriptor's length
     * when it is missing or null.
     */
    private long sizeOf(Uri uri) throws Exception {
        Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.SIZE },
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        }
        AssetFileDescriptor descriptor =
                getContentResolver().openAssetFileDescriptor(uri, "r");
        if (descriptor == null) throw new FileNotFoundException("Shot is gone");
        long length = descriptor.getLength();
        descriptor.close();
        return length;
    }

    private double durationOf(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Turns milliseconds into seconds with one decimal: 12,345 ms rounds to 123 tenths,
            // giving 12.3; a missing value or any failure gives 0.
            return ms == null ? 0 : Math.round(Long.parseLong(ms) / 100.0) / 10.0;
        } catch (Exception ignored) {
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }

    /** Decodes a photo upright with its long side at most MAX_SIDE pixels,
     *  optionally stamps it, and returns it as JPEG. */
    private byte[] shrink(Uri uri, int[] size, String stamp) throws Exception {
        ContentResolver resolver = getContentResolver();
        int orient = ExifInterface.ORIENTATION_NORMAL;
        InputStream stream = resolver.openInputStream(uri);
        if (stream == null) throw new FileNotFoundException("Shot is gone");
        try {
            ExifInterface exif = new ExifInterface(stream);
            orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) { } finally {
            stream.close();
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        stream = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, bounds);
        stream.close();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        stream = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        if (bitmap == null) throw new FileNotFoundException("Could not read this photo");

        Matrix matrix = new Matrix();
        // The scale never enlarges: 3000×1000 scales by 2048/3000 to about 2048×683.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        // Orientation is applied after scaling as post operations; transpose and transverse are a
        // rotation followed by a horizontal mirror.
        switch (orient) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.postScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            default: break;
        }
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same bitmap, so the source is recycled only when a new one
        // was made.
        if (turned != bitmap) bitmap.recycle();
        bitmap = turned;

        // Stamping after the turn puts the band along the upright bottom edge.
        if (stamp != null && stamp.length() > 0) bitmap = stamp(bitmap, stamp);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out);
        // w and h are taken from the final bitmap, after rotation and stamping.
        size[0] = bitmap.getWidth();
        size[1] = bitmap.getHeight();
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Burns a line of text into a dark band along the bottom edge. */
    private static Bitmap stamp(Bitmap source, String line) {
        // An immutable source is copied so the Canvas can draw on it, and the original is
        // recycled.
        Bitmap bitmap = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != source) source.recycle();
        Canvas canvas = new Canvas(bitmap);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        float size = Math.max(18f, Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.045f);
        text.setTextSize(size);
        float limit = bitmap.getWidth() - size * 1.4f;
        while (text.measureText(line) > limit && size > 12f) text.setTextSize(--size);
        float band = size * 1.6f;
        Paint fill = new Paint();
        // The band is partly transparent black and 1.6 times the text size tall.
        fill.setColor(0xB0000000);
        canvas.drawRect(0, bitmap.getHeight() - band, bitmap.getWidth(), bitmap.getHeight(), fill);
        // Text starts 0.7×size from the left; its baseline sits 0.35×size below the band's middle,
        // roughly centring the letters.
        canvas.drawText(line, size * 0.5f + size * 0.2f,
                bitmap.getHeight() - band / 2f + size * 0.35f, text);
        return bitmap;
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
