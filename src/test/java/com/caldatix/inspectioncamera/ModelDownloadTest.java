/*
 * Runs ModelDownloadService against StandIn's model host and reads its progress through
 * ModelStore's state, message and status line. Tests seed a sparse .part file marked with MARK to
 * imitate an earlier run, set whether the active network is unmetered to stand for Wi-Fi, start
 * the service as the app does, and poll ModelStore until the wanted state arrives. The worker runs
 * on threads named model-download, and each test and the After step wait for those threads to end
 * before checking files, so no worker outlives its test. A complete download ends in the checksum
 * failure.
 */
package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** ModelDownloadService against the model host stand-in, which serves a file of the model's length that isn't the model. */
@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest {
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * Written at the start of a seeded part so a test can check that resuming kept the earlier
     * bytes.
     */
    private static final byte[] MARK = "kept from before".getBytes(StandardCharsets.US_ASCII);

    @After public void stopped() throws Exception {
        ModelDownloadService.stop(c);
        // Waits up to a minute for the worker threads to end.
        workerEnded();
    }

    private static void workerEnded() throws InterruptedException {
        StandIn.threadsEnded("model-download", 60000);
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Wi-Fi shows only as the not-metered capability on the active network, and without it the
        // service waits.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A .part of this length left by an earlier run, starting with MARK; sparse, so it costs no disk. */
    private void part(long length) throws Exception {
        // setLength extends the file without writing the gap, and MARK then goes at offset 0.
        try (RandomAccessFile f = new RandomAccessFile(ModelStore.partFile(c), "rw")) {
            f.setLength(length);
            f.write(MARK);
        }
    }

    /** Starts the service as MainActivity does. */
    private void start() {
        ModelDownloadService.start(c);
        // start() only sends the intent, so the captured intent is handed to a service built here,
        // as Robolectric does not run started services by itself.
        Robolectric.buildService(ModelDownloadService.class, shadowOf(c).getNextStartedService()).create().startCommand(0, 1);
    }

    private void waitFor(String state) throws InterruptedException {
        // Polls every 2 ms for up to 60 seconds, and the error names the state that was reached
        // instead.
        for (long end = System.currentTimeMillis() + 60000; !ModelStore.state(c).equals(state); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("State " + ModelStore.state(c) + ", not " + state);
        }
    }

    private static byte[] bytes(File f, long at, int n) throws Exception {
        byte[] b = new byte[n];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) { in.seek(at); in.readFully(b); }
        return b;
    }

    @Test public void aPartialDownloadWaitsForWifiThenResumesAndFailsTheStandInsChecksum() throws Exception {
        // Leaves the last 3,000,000 bytes to fetch.
        long resumeAt = ModelStore.SIZE - 3_000_000;
        part(resumeAt);
        wifi(false);
        start();
        waitFor(ModelStore.WAIT_WIFI);
        // 3,483,040,064 of 3,486,040,064 bytes is 99.9%, shown as 99, so the percentage is cut
        // down rather than rounded.
        assertEquals("On-phone A-I download paused at 99%. It picks up on Wi-Fi.", ModelStore.statusLine(c));
        wifi(true);
        waitFor(ModelStore.CHECKING);
        File part = ModelStore.partFile(c), served = new File("target/stand-in/model", ModelStore.FILE_NAME);
        // The part is now full length and still starts with MARK, and its last 3,000,000 bytes
        // match the served file at the same offset, so the download carried on from the part's end
        // instead of starting over.
        assertEquals(ModelStore.SIZE, part.length());
        assertArrayEquals(MARK, bytes(part, 0, MARK.length));
        assertArrayEquals(bytes(served, resumeAt, 3_000_000), bytes(part, resumeAt, 3_000_000));
        // After the workers end, the checksum failure has removed both the part and the finished
        // file.
        workerEnded();
        assertEquals("On-phone A-I download stopped: the download didn't pass its checksum, so it was removed.", ModelStore.statusLine(c));
        assertFalse(part.exists());
        assertFalse(ModelStore.file(c).exists());
    }

    @Test public void aPartLongerThanTheModelIsRemovedForItsSize() throws Exception {
        // A part one byte over SIZE is removed for its size, and the message gives both byte
        // counts.
        part(ModelStore.SIZE + 1);
        wifi(true);
        start();
        workerEnded();
        assertEquals(ModelStore.FAILED, ModelStore.state(c));
        assertEquals("the download is the wrong size (3486040065 of 3486040064 bytes), so it was removed.", ModelStore.message(c));
        assertFalse(ModelStore.partFile(c).exists());
    }

    @Test public void stopKeepsThePartAndDeleteRemovesItBothLeaveTheDownloadIdle() throws Exception {
        part(40_000_000);
        wifi(false);
        start();
        waitFor(ModelStore.WAIT_WIFI);
        // stop sets IDLE at once while the worker winds down, and the part stays.
        ModelDownloadService.stop(c);
        assertEquals(ModelStore.IDLE, ModelStore.state(c));
        workerEnded();
        assertEquals(40_000_000, ModelStore.partFile(c).length());
        // 40,000,000 of 3,486,040,064 bytes is 1.15%, shown as 1%.
        assertEquals("On-phone A-I download paused at 1%.", ModelStore.statusLine(c));
        start();
        waitFor(ModelStore.WAIT_WIFI);
        // delete also returns to IDLE but removes the part, so the status line goes back to the
        // not-downloaded text.
        ModelStore.delete(c);
        assertEquals(ModelStore.IDLE, ModelStore.state(c));
        workerEnded();
        assertFalse(ModelStore.partFile(c).exists());
        assertEquals("On-phone A-I isn't downloaded yet (3.5 GB, Wi-Fi only).", ModelStore.statusLine(c));
    }
}
