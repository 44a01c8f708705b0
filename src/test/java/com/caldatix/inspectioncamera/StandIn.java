package com.caldatix.inspectioncamera;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Test helper: the HTTPS stand-in runs outside Robolectric's sandbox, so its paid switch is
 * reached through the JVM's own class loader.
 */
final class StandIn {
    private StandIn() { }

    static final String LINK = "https://script.google.com/macros/s/AKfycbStandInAccountService01/exec";

    static void paid(boolean on) throws Exception {
        Class.forName("standin.AccountService", true, ClassLoader.getSystemClassLoader()).getField("paid").setBoolean(null, on);
    }

    /** A fresh upload queue and camera folder, and a paid account signed in through the stand-in. */
    static void paidAndSignedIn(Context c, String email) throws Exception {
        Field items = Queue.class.getDeclaredField("items");
        items.setAccessible(true);
        items.set(null, null);
        Gallery.install();
        paid(true);
        Account.login(c, email, "pw");
    }

    /** After the test's UploadServices are destroyed: lets their workers end, then unpaid again. */
    static void uploadsStoppedAndUnpaid() throws Exception {
        // A worker still sending would save its queue into the next test's (Queue keeps it in a static).
        threadsEnded("upload", 20000);
        paid(false);
    }

    /** Waits up to this long for each running thread of this name to end. */
    static void threadsEnded(String name, long millis) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(millis);
    }

    /** The metadata of each file that the Drive stand-in keeps for this account. */
    static List<JSONObject> drive(String email) throws Exception {
        List<JSONObject> files = new ArrayList<>();
        File[] all = new File("target/stand-in/drive", email).listFiles((dir, name) -> name.endsWith(".json"));
        for (File f : all == null ? new File[0] : all) files.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        return files;
    }

    /** The Drive stand-in's files of this account that carry this shot's pid. */
    static List<JSONObject> driveCopies(String email, String pid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : drive(email)) if (f.getJSONObject("appProperties").optString("pid").equals(pid)) found.add(f);
        return found;
    }

    /** The Drive stand-in's metadata of this account's file with this id. */
    static JSONObject driveFile(String email, String id) throws Exception {
        for (JSONObject f : drive(email)) if (f.getString("id").equals(id)) return f;
        throw new AssertionError("Not on Drive: " + id);
    }

    /** The last email the stand-in sent to this address. */
    static String mail(String email) throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/stand-in/mail", email + ".txt")), StandardCharsets.UTF_8);
    }
}
