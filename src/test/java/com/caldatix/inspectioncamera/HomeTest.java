/*
 * Drives MainActivity end to end for a paid, signed-in account set up by StandIn. Picking a house
 * starts UploadService's watch, and shots added to the gallery flow through Queue to the backend
 * and, when Drive is connected, to Drive. The screen's counts, notes, checklist, pitch tool, power
 * mode and model download are checked through the Screen helpers. Service intents the activity
 * sends are taken from the shadow application and run by hand with run(), which keeps each
 * controller so the After step can destroy it before StandIn stops uploads and makes the account
 * unpaid.
 */
package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowStatFs;

/** Behind the gate: a paid account, signed in through the stand-in, opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * Each service started by run() is kept here so it can be destroyed after the test.
     */
    private final List<ServiceController<UploadService>> services = new ArrayList<>();

    @Before public void paidAndSignedIn() throws Exception {
        StandIn.paidAndSignedIn(c, "home@acme.example");
    }

    @After public void unpaid() throws Exception {
        // Services are destroyed before the account is made unpaid.
        for (ServiceController<UploadService> s : services) s.destroy();
        StandIn.uploadsStoppedAndUnpaid();
    }

    /** Picks 12 Birch Lane from today's schedule; returns the intent that starts the watch. */
    private Intent watchBirchLane(MainActivity a) throws InterruptedException {
        // Waits for the schedule to load before tapping its row.
        Screen.waitFor(a, "12 Birch Lane");
        Screen.tap(a, "9:00  12 Birch Lane, Springfield");
        // Picking a house opens the still-image camera first, and the watch service intent follows
        // it.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(c).getNextStartedActivity().getAction());
        return shadowOf(c).getNextStartedService();
    }

    /** Runs UploadService as the system would with the intent the app sent. */
    private UploadService run(Intent sent) {
        // Builds and creates the service, then delivers the intent with start id 1, as a system
        // start would.
        ServiceController<UploadService> s = Robolectric.buildService(UploadService.class, sent).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    /**
     * Builds a solid-colour 400 by 300 JPEG at quality 90 for use as a gallery shot.
     */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void pickingAHouseWatchesItUntilDone() throws Exception {
        MainActivity a = start();
        Intent watch = watchBirchLane(a);
        assertEquals(UploadService.ACTION_WATCH, watch.getAction());
        assertEquals(UploadService.class.getName(), watch.getComponent().getClassName());
        // The watch is kept in Prefs as the inspection id, the address and a start time.
        assertEquals("INS-1001", Prefs.get(c, "watch_iid"));
        assertEquals("12 Birch Lane, Springfield", Prefs.get(c, "watch_address"));
        assertTrue(Prefs.getLong(c, "watch_since") > 0);
        // The shooting notification is already up before the watch service has been run.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Shooting: 12 Birch Lane, Springfield",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        // Before any shot every count on the line is zero.
        assertTrue(Screen.text(a).contains("0 shots: 0 sent, 0 waiting, 0 need a look"));
        run(watch);

        // Photos opens ReviewActivity on the watched inspection.
        Screen.tap(a, "Photos");
        Intent photos = shadowOf(a).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("INS-1001", photos.getStringExtra(ReviewActivity.EXTRA_IID));
        assertEquals("12 Birch Lane, Springfield", photos.getStringExtra(ReviewActivity.EXTRA_ADDRESS));

        Screen.tap(a, "Done with this house");
        Intent stop = shadowOf(c).getNextStartedService();
        assertEquals(UploadService.ACTION_STOP_WATCH, stop.getAction());
        // Running the stop intent ends the watch and removes the shooting notification, and the
        // activity goes back to the schedule.
        run(stop);
        Screen.waitFor(a, "Today's inspections");
        assertFalse(UploadService.watching(c));
        assertTrue(shadowOf(nm).getAllNotifications().stream().noneMatch(n -> "Shooting: 12 Birch Lane, Springfield"
                .equals(shadowOf(n).getContentTitle())));
    }

    @Test public void countsShowTheLastProblemAndRetryFailedSendsAgain() throws Exception {
        MainActivity a = start();
        watchBirchLane(a);
        // A failed entry is written straight into Queue. The CHANGED broadcast, limited to this
        // package, then makes the screen reread the counts.
        Queue.add(c, new JSONObject().put("iid", "INS-1001").put("pid", "p1").put("uri", "content://media/external/images/media/9")
                .put("state", "failed").put("error", "Wrong place for this photo"));
        c.sendBroadcast(new Intent("com.caldatix.inspectioncamera.CHANGED").setPackage(c.getPackageName()));
        // The line gives total, sent, waiting and failed shots, followed by the latest error.
        Screen.waitFor(a, "1 shots: 0 sent, 0 waiting, 1 need a look\nLast problem: Wrong place for this photo");
        Screen.tap(a, "Retry failed");
        // Index 2 holds 1 after the retry, matching the one waiting shot the screen shows below.
        assertEquals(1, Queue.counts(c, "INS-1001")[2]);
        // Retrying also sends a kick to the service so the shot is sent again.
        assertEquals(UploadService.ACTION_KICK, shadowOf(c).getNextStartedService().getAction());
        assertTrue(Screen.text(a).contains("1 shots: 0 sent, 1 waiting, 0 need a look"));
    }

    @Test public void shotsUploadToTheBackendAndARefusedOneIsSentAgain() throws Exception {
        MainActivity a = start();
        UploadService s = run(watchBirchLane(a));
        // The running watch picks up both gallery shots and uploads them.
        Gallery.add(c, "DCIM/Camera/", "IMG_0001.jpg", jpeg(Color.RED));
        Gallery.add(c, "DCIM/Camera/", "IMG_0002.jpg", jpeg(Color.BLUE));
        Screen.waitFor(a, "2 shots: 2 sent, 0 waiting, 0 need a look");
        List<JSONObject> shots = Queue.list(c, "INS-1001");
        // The backend gives consecutive serverSeq numbers to the two shots in queue order.
        assertEquals(shots.get(0).getLong("serverSeq") + 1, shots.get(1).getLong("serverSeq"));
        // The stored object is read from the object store's folder under the shot's key. Its width
        // is still 400, and its centre pixel shows it is the blue shot.
        Bitmap stored = BitmapFactory.decodeFile("target/stand-in/s3/" + shots.get(1).getString("key"));
        assertEquals(400, stored.getWidth());
        assertTrue(Color.blue(stored.getPixel(200, 150)) > 240 && Color.red(stored.getPixel(200, 150)) < 16);

        // While the account is unpaid, the backend refuses the next upload with "Not allowed" and
        // the shot is counted as needing a look.
        StandIn.paid(false);
        Gallery.add(c, "DCIM/Camera/", "IMG_0003.jpg", jpeg(Color.GREEN));
        Screen.waitFor(a, "3 shots: 2 sent, 0 waiting, 1 need a look\nLast problem: Not allowed");
        StandIn.paid(true);
        Screen.tap(a, "Retry failed");
        // The kick from the retry is given to the same running service with start id 2.
        s.onStartCommand(shadowOf(c).getNextStartedService(), 0, 2);
        Screen.waitFor(a, "3 shots: 3 sent, 0 waiting, 0 need a look");
    }

    @Test public void noteAndRoomGoWithTheNextShot() throws Exception {
        MainActivity a = start();
        run(watchBirchLane(a));
        // A note that names a room sets the room for this inspection, so "master bedroom" becomes
        // Primary bedroom.
        Screen.type(a, "Say or type a note", "Crack along the header, master bedroom");
        Screen.tap(a, "Use for the next shot");
        assertTrue(Screen.text(a).contains("Room: Primary bedroom\nNext shot: Crack along the header, master bedroom"));
        // A second note with no room keeps the room and replaces the pending note.
        Screen.type(a, "Say or type a note", "next to the window");
        Screen.tap(a, "Use for the next shot");
        assertEquals("Primary bedroom", Prefs.get(c, "room_INS-1001"));

        Gallery.add(c, "DCIM/Camera/", "IMG_0001.jpg", jpeg(Color.GRAY));
        Screen.waitFor(a, "1 shots:");
        JSONObject shot = Queue.list(c, "INS-1001").get(0);
        assertEquals("Primary bedroom", shot.getString("room"));
        // The shot gets the room and the latest note prefixed by the room, and the pending note is
        // cleared once used.
        assertEquals("Primary bedroom: next to the window", shot.getString("note"));
        assertEquals("", Prefs.get(c, "pending_note"));
    }

    @Test public void watchForFollowsTheYearBuiltAndTappingAnItemSetsTheNextShot() throws Exception {
        MainActivity a = start();
        watchBirchLane(a);
        // The watch-for list depends on the year built: before 1998 is entered the galvanized item
        // shows and the Kitec item does not.
        assertTrue(Screen.text(a).contains("Galvanized steel supply pipe"));
        assertFalse(Screen.text(a).contains("Kitec / PEX-AL-PEX supply"));
        // Tapping an item sets the next shot's type. This one gives info, and the Kitec item gives
        // recommendation with the section plumbing.
        Screen.tap(a, "Orangeburg (fiber) sewer line");
        assertEquals("info", Prefs.get(c, "pending_type"));
        Screen.type(a, "Year built", "1998");
        Screen.tap(a, "Show for this year");
        assertFalse(Screen.text(a).contains("Galvanized steel supply pipe"));
        Screen.tap(a, "Kitec / PEX-AL-PEX supply");
        assertEquals("Kitec / PEX-AL-PEX supply", Prefs.get(c, "pending_note"));
        assertEquals("plumbing", Prefs.get(c, "pending_sec"));
        assertEquals("recommendation", Prefs.get(c, "pending_type"));
        // The leave checklist stays on screen.
        assertTrue(Screen.text(a).contains("Keys back in the lockbox, lockbox closed"));
    }

    @Test public void roofPitchPhotoIsMeasuredSavedAndQueuedTickingTheLeaveList() throws Exception {
        MainActivity a = start();
        Intent watch = watchBirchLane(a);
        // The pitch box on the leave list starts unticked.
        assertFalse(((CheckBox) Screen.find(a, Watch.PITCH)).isChecked());
        // The 25-hour-old and 23-hour-old files sit on either side of the one-day cut-off that
        // starting a pitch photo clears.
        File old = new File(ShotProvider.dir(c), "pitch-old.jpg"), recent = new File(ShotProvider.dir(c), "pitch-recent.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 3600_000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 23L * 3600_000));
        Screen.tap(a, "Take a roof pitch photo");
        assertFalse("a shot over a day old stays", old.exists());
        assertTrue(recent.exists());
        // The capture asks the camera to write into a ShotProvider URI.
        Intent take = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        Uri out = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ShotProvider.AUTH, out.getAuthority());
        // Writes a JPEG through the content resolver as a camera would, then delivers RESULT_OK.
        try (OutputStream o = c.getContentResolver().openOutputStream(out)) { o.write(jpeg(Color.BLUE)); }
        shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
        // The pitch shows as rise over 12, as a decimal and in degrees: atan(6/12) is 26.57
        // degrees, shown as 26.6.
        assertTrue(Screen.text(a).contains("6/12 (6.0/12, 26.6 degrees)"));
        Screen.tap(a, "Save pitch photo");
        assertTrue(Screen.text(a).contains("Pitch photo saved."));
        // Saving puts the pitch note in pending_note, so the next queued shot carries it.
        assertEquals("Roof pitch photo 6/12", Prefs.get(c, "pending_note"));

        // Once the watch runs, the saved pitch photo is queued as a shot, records pitch_INS-1001
        // and ticks the box.
        run(watch);
        Screen.waitFor(a, "1 shots:");
        assertEquals("Roof pitch photo 6/12", Queue.list(c, "INS-1001").get(0).getString("note"));
        assertEquals("1", Prefs.get(c, "pitch_INS-1001"));
        assertTrue(((CheckBox) Screen.find(a, Watch.PITCH)).isChecked());
    }

    @Test public void powerModeChoiceIsKeptAndItsLineShown() throws Exception {
        MainActivity a = start();
        // The choice is stored as plug or run, the tick marks the current choice, and plug mode
        // adds a waiting line.
        Screen.tap(a, "Only when plugged in");
        assertEquals("plug", Power.mode(c));
        assertTrue(Screen.text(a).contains("\u2713 Only when plugged in"));
        assertTrue(Screen.text(a).contains("Waiting until plugged in."));
        Screen.tap(a, "Always send");
        assertEquals("run", Power.mode(c));
        assertFalse(Screen.text(a).contains("Waiting until plugged in."));
    }

    @Test public void connectedDriveSavesShotsIntoTheInspectionsFolder() throws Exception {
        MainActivity a = start();
        Screen.waitFor(a, "Save photos to Google Drive");
        Screen.tap(a, "Save photos to Google Drive");
        // The account picker comes first, and cancelling it leaves Drive off.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(DriveSaver.on(c));
        Screen.tap(a, "Save photos to Google Drive");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Choosing an account leads, after the main looper runs, to a request through an
        // IntentSender. Its result is passed straight to onActivityResult with the same request
        // code.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pat@gmail.com"));
        shadowOf(Looper.getMainLooper()).idle();
        int sheet = shadowOf(a).getLastIntentSenderRequest().requestCode;
        a.onActivityResult(sheet, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pat@gmail.com"));
        Screen.waitFor(a, "Saving photos to Drive as pat@gmail.com");
        run(watchBirchLane(a));
        Gallery.add(c, "DCIM/Camera/", "IMG_0001.jpg", jpeg(Color.RED));
        // The Drive counts on the screen show the shot once it is saved.
        Screen.waitFor(a, "Drive: 1 saved, 0 waiting, 0 failed");
        String pid = Queue.list(c, "INS-1001").get(0).getString("pid");
        JSONObject photo = StandIn.driveCopies("pat@gmail.com", pid).get(0);
        JSONObject folder = StandIn.driveFile("pat@gmail.com", photo.getJSONArray("parents").getString(0));
        // The photo sits in a folder named by the address, which is inside a root folder whose
        // parent is the Drive root.
        JSONObject root = StandIn.driveFile("pat@gmail.com", folder.getJSONArray("parents").getString(0));
        assertEquals("12 Birch Lane, Springfield", folder.getString("name"));
        assertEquals("Caldatix Inspect Photos", root.getString("name"));
        assertEquals("root", root.getJSONArray("parents").get(0));
        Screen.tap(a, "Stop saving to Drive");
        assertFalse(DriveSaver.on(c));
        // Stopping clears both cached folder ids.
        assertEquals("", Prefs.get(c, "drive_f_INS-1001") + Prefs.get(c, "drive_root"));
        assertTrue(Screen.text(a).contains("Save photos to Google Drive"));
    }

    @Test public void downloadingTheOnPhoneAiChecksMemoryAndSpaceFirst() throws Exception {
        MainActivity a = start();
        Screen.waitFor(a, "12 Birch Lane"); // the schedule's load redraws the page, which would drop a message said before it
        Screen.waitFor(a, "On-phone A-I isn't downloaded yet (3.5 GB, Wi-Fi only).");
        Screen.tap(a, "Download the on-phone A-I");
        // Before any memory info is set, the phone counts as too small.
        assertTrue(Screen.text(a).contains("This phone doesn't have enough memory for the on-phone A-I."));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8,000,000,000 bytes of memory passes the memory check.
        memory.totalMem = 8_000_000_000L;
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // With ShadowStatFs's 4096-byte blocks, 100,000 free blocks is about 0.4 GB, so the
        // message names the shortfall instead of starting the download.
        ShadowStatFs.registerStats(c.getFilesDir(), 1_000_000, 100_000, 100_000);
        Screen.tap(a, "Download the on-phone A-I");
        assertTrue(Screen.text(a).contains("Free up 4.1 GB on the phone first."));
        // 2,000,000 free blocks is enough, so the tap starts ModelDownloadService.
        ShadowStatFs.registerStats(c.getFilesDir(), 3_000_000, 2_000_000, 2_000_000);
        Screen.tap(a, "Download the on-phone A-I");
        assertEquals(ModelDownloadService.class.getName(), shadowOf(c).getNextStartedService().getComponent().getClassName());
    }
}
