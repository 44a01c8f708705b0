package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** UploadService's answers to a failed send: backoff, giving up, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private ServiceController<UploadService> service;

    @Before public void paidAndSignedIn() throws Exception {
        StandIn.paidAndSignedIn(c, "uploads@acme.example");
    }

    @After public void unpaid() throws Exception {
        service.destroy();
        StandIn.uploadsStoppedAndUnpaid();
    }

    /** Queues a camera photo as the watch would, with these fields set; returns its pid. */
    private String queue(String iid, String field, Object value) throws Exception {
        String pid = "p" + Queue.list(c, iid).size() + field;
        Queue.add(c, new JSONObject().put("pid", pid).put("iid", iid).put("seq", 1).put("kind", "photo").put("state", "wait")
                .put("uri", Gallery.add(c, "DCIM/Camera/", pid + ".jpg", new byte[] { 1 }).toString()).put(field, value));
        return pid;
    }

    /** Starts the service and waits until no queued photo is due any more. */
    private void send() throws InterruptedException {
        service = Robolectric.buildService(UploadService.class, new Intent().setAction(UploadService.ACTION_KICK)).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 20000; Queue.next(c) != null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Still sending");
        }
    }

    private JSONObject item(String iid, int i) { return Queue.list(c, iid).get(i); }

    @Test public void aFailedSendWaitsLongerEachTryUpToTwoMinutesThenGivesUp() throws Exception {
        Prefs.put(c, "backend", "https://script.google.com/macros/s/AKfycbRemovedScript/exec");
        queue("INS-1001", "tries", 0);
        queue("INS-1001", "tries", 6);
        queue("INS-1001", "tries", 24);
        long before = System.currentTimeMillis();
        send();
        long after = System.currentTimeMillis();
        JSONObject first = item("INS-1001", 0), seventh = item("INS-1001", 1), last = item("INS-1001", 2);
        assertEquals(1, first.getInt("tries"));
        assertTrue(first.getLong("retryAt") >= before + 3000 && first.getLong("retryAt") <= after + 3000);
        assertTrue(seventh.getLong("retryAt") >= before + 120_000 && seventh.getLong("retryAt") <= after + 120_000);
        assertEquals("wait", seventh.getString("state"));
        assertEquals("failed", last.getString("state"));
        assertTrue(last.getString("error").contains("Script error 404"));
    }

    @Test public void anUnknownInspectionIsDroppedAndAWrongPlaceFailsAtOnce() throws Exception {
        queue("INS-9999", "note", "From a cancelled job");
        queue("INS-1001", "key", "INS-1002/p0key.jpg");
        send();
        assertEquals(0, Queue.counts(c, "INS-9999")[0]);
        List<JSONObject> mine = Queue.list(c, "INS-1001");
        assertEquals("failed", mine.get(0).getString("state"));
        assertEquals(1, mine.get(0).getInt("tries"));
        assertTrue(mine.get(0).getString("error").startsWith("Wrong place"));
    }
}
