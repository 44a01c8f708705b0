/*
 * Downloads the on-phone A-I model (ModelStore.URL) into ModelStore.partFile as a foreground
 * service, on Wi-Fi only. A .part left by an earlier run is resumed with a Range request from its
 * length. When the bytes are in, the length is checked against ModelStore.SIZE and the SHA-256
 * against ModelStore.SHA256; a good file is renamed to ModelStore.file and marked READY, a bad
 * one is dropped and marked FAILED with the reason. stop ends the transfer and keeps the .part.
 */
package com.caldatix.inspectioncamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ModelDownloadService extends Service {

    private static final String CHANNEL = "model";
    private static final int NOTE_ID = 11;
    // How often the Wi-Fi wait looks again.
    private static final long WIFI_POLL = 5000;

    /** The running transfer, or null; stop clears it and the transfer sees that and ends. */
    private static volatile Thread worker;

    static void start(Context c) {
        c.startForegroundService(new Intent(c, ModelDownloadService.class));
    }

    static void stop(Context c) {
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
        c.stopService(new Intent(c, ModelDownloadService.class));
        if (!ModelStore.READY.equals(ModelStore.state(c))) ModelStore.setState(c, ModelStore.IDLE);
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "A-I download",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTE_ID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        synchronized (ModelDownloadService.class) {
            if (worker == null) {
                final Thread t = new Thread(new Runnable() {
                    @Override public void run() { download(Thread.currentThread()); }
                }, "model-download");
                worker = t;
                t.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int fgsType) { stop(this); }

    private Notification note() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("On-phone A-I").setContentText(ModelStore.statusLine(this))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).build();
    }

    private void refresh() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ID, note());
    }

    /** Runs on the worker thread until the file is checked, it fails, or stop is called. */
    void download(Thread me) {
        Context c = getApplicationContext();
        File part = ModelStore.partFile(c);
        try {
            while (worker == me) {
                if (!Power.onWifi(c)) {
                    ModelStore.setState(c, ModelStore.WAIT_WIFI);
                    refresh();
                    Thread.sleep(WIFI_POLL);
                    continue;
                }
                ModelStore.setState(c, ModelStore.RUNNING);
                refresh();
                if (fetch(c, part, me)) break;
            }
            if (worker != me) return;
            ModelStore.setState(c, ModelStore.CHECKING);
            refresh();
            String why = check(part);
            if (why == null && part.renameTo(ModelStore.file(c))) {
                ModelStore.setState(c, ModelStore.READY);
            } else {
                part.delete();
                ModelStore.setState(c, ModelStore.FAILED, why == null ? "the file couldn't be saved." : why);
            }
        } catch (InterruptedException e) {
            // stop was called during the Wi-Fi wait; the .part stays for later.
        } catch (IOException e) {
            // A network failure keeps the .part, so the next start resumes.
            if (worker == me) ModelStore.setState(c, ModelStore.FAILED, "the connection broke (" + e.getMessage() + "). Start it again to resume.");
        } finally {
            synchronized (ModelDownloadService.class) {
                if (worker == me) worker = null;
            }
            stopSelf();
        }
    }

    /**
     * Appends the rest of the file to part. Returns true when the server has no more bytes for
     * it, false when Wi-Fi went away (or stop was called) and the wait should begin again.
     */
    private boolean fetch(Context c, File part, Thread me) throws IOException {
        long have = part.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(ModelStore.URL).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = conn.getResponseCode();
            // 416: nothing lies past what the .part already holds.
            if (code == 416) return true;
            if (code != 200 && code != 206) throw new IOException("the server answered " + code);
            // 200 means the server sent the whole file, so the .part starts over.
            boolean append = code == 206;
            long last = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (worker != me) return false;
                    long now = System.currentTimeMillis();
                    if (now - last > 1000) {
                        last = now;
                        if (!Power.onWifi(c)) return false;
                        refresh();
                    }
                }
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    /** Null when part is the expected model, else the reason it isn't. */
    private static String check(File part) throws IOException {
        if (part.length() != ModelStore.SIZE) {
            return "the download is the wrong size (" + part.length() + " of " + ModelStore.SIZE + " bytes), so it was removed.";
        }
        MessageDigest sha;
        try { sha = MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IOException(e); }
        try (InputStream in = new FileInputStream(part)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        return hex.toString().equals(ModelStore.SHA256) ? null : "the download didn't pass its checksum, so it was removed.";
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
