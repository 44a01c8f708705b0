package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DriveSaver against the Google sign-in and Drive v3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private Activity a;
    /** A new account each test, so no test sees another's files on the Drive stand-in. */
    private final String email = "drive-" + UUID.randomUUID() + "@gmail.com";

    @Before public void connected() throws Exception {
        // A real Activity, set up through Robolectric, is the context DriveSaver is given.
        a = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.put(a, "drive_account", email);
        // The lookup thread writes drive_email, then drive_account, and only then hands done to the UI thread.
        boolean[] done = {false};
        // The callback only sets done. The loop below both sleeps to give the lookup thread time
        // and idles the main looper so the posted callback can run.
        DriveSaver.signInResult(a, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email), () -> done[0] = true);
        // Gives up after 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("sign-in didn't finish", done[0]);
        assertEquals(email, DriveSaver.email(a));
    }

    /**
     * Fills in the fields DriveSaver reads. A random pid on each call means saved() finds only
     * this shot's copies.
     */
    private static JSONObject shot(String iid, long seq, String note) throws Exception {
        return new JSONObject().put("iid", iid).put("addr", "4 Elm Court").put("pid", UUID.randomUUID().toString())
                .put("seq", seq).put("note", note).put("section", "Kitchen").put("type", "auto");
    }

    /**
     * Lists the Drive files made for this shot's pid in this test's account.
     */
    private List<JSONObject> saved(JSONObject shot) throws Exception { return StandIn.driveCopies(email, shot.getString("pid")); }

    private byte[] bytes(JSONObject f) throws Exception {
        // A file's contents are stored under its id in this account's directory.
        return Files.readAllBytes(Paths.get("target/stand-in/drive", email, f.getString("id")));
    }

    @Test public void aShotSavedTwiceIsOneFileNamedFromItsNumberAndNote() throws Exception {
        JSONObject shot = shot("INS-20261225", 3, "Leak: under sink");
        // The array mixes CR, LF, dashes and a zero byte, and the test checks that each of them
        // comes back byte for byte.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, '\r', '\n', '-', '-', 0, 1, (byte) 0xFF, (byte) 0xD9};
        DriveSaver.save(a, shot, photo, null, "", 0);
        // Saving the same pid a second time must not add a second file.
        DriveSaver.save(a, shot, photo, null, "", 0);
        List<JSONObject> saved = saved(shot);
        assertEquals(1, saved.size());
        // The number is padded to three digits and the colon in the note becomes a space, so
        // "Leak: under sink" turns into "Leak  under sink" with two spaces.
        assertEquals("003 Leak  under sink.jpg", saved.get(0).getString("name"));
        // The description joins the note and the section with a middle dot.
        assertEquals("Leak: under sink · Kitchen", saved.get(0).getString("description"));
        assertArrayEquals(photo, bytes(saved.get(0)));
        // For this iid the folder name starts with INS-202612, the iid without its last two
        // characters, followed by the address. The folders in the other tests carry the address
        // alone.
        assertEquals("INS-202612 4 Elm Court", StandIn.driveFile(email, saved.get(0).getJSONArray("parents").getString(0)).getString("name"));
    }

    @Test public void aVideoGoesUpInTwoStepsNamedByItsType() throws Exception {
        // A 200,000-byte repeating pattern, so any lost or reordered chunk shows up in the byte
        // comparison.
        File video = File.createTempFile("clip", ".mov");
        byte[] clip = new byte[200_000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        Files.write(video.toPath(), clip);
        JSONObject shot = shot("INS-1001", 12, "");
        // Passing null bytes, a Uri, a MIME type and a length takes the video path.
        DriveSaver.save(a, shot, null, Uri.fromFile(video), "video/quicktime", clip.length);
        // With an empty note the name is just the padded number plus the extension for
        // video/quicktime.
        assertEquals("012.mov", saved(shot).get(0).getString("name"));
        assertEquals("video/quicktime", saved(shot).get(0).getString("mimeType"));
        assertArrayEquals(clip, bytes(saved(shot).get(0)));
    }

    @Test public void foldersAreFoundAgainAfterSignOutAndMadeAgainWhenDeleted() throws Exception {
        DriveSaver.save(a, shot("INS-1002", 1, ""), new byte[] {1}, null, "", 0);
        // Keeps the folder id cached for this inspection so the later saves can be compared with
        // it.
        String folder = Prefs.get(a, "drive_f_INS-1002");
        DriveSaver.signOut(a);
        // Sign-out clears both cached ids, and joining them checks both at once.
        assertEquals("", Prefs.get(a, "drive_root") + Prefs.get(a, "drive_f_INS-1002"));
        // Signing in again with the same account finds the existing folder on Drive, so the second
        // shot lands in it rather than in a new folder.
        connected();
        JSONObject second = shot("INS-1002", 2, "");
        DriveSaver.save(a, second, new byte[] {2}, null, "", 0);
        assertEquals(folder, saved(second).get(0).getJSONArray("parents").getString(0));

        DriveSaver.save(a, shot("INS-1002", 3, ""), new byte[] {3}, null, "", 0); // the remembered folder is checked once
        // Removing the folder's metadata file makes the folder disappear from the Drive store.
        Files.delete(Paths.get("target/stand-in/drive", email, folder + ".json"));
        JSONObject fourth = shot("INS-1002", 4, "");
        DriveSaver.save(a, fourth, new byte[] {4}, null, "", 0);
        String again = saved(fourth).get(0).getJSONArray("parents").getString(0);
        // The fourth save makes a new folder named by the address and caches its id in place of
        // the old one.
        assertNotEquals(folder, again);
        assertEquals("4 Elm Court", StandIn.driveFile(email, again).getString("name"));
        assertEquals(again, Prefs.get(a, "drive_f_INS-1002"));
    }

    @Test public void withoutAGrantNothingIsSavedUntilSignedInAgain() throws Exception {
        // A cancelled sign-in leaves its message in drive_msg.
        DriveSaver.signInResult(a, Activity.RESULT_CANCELED, null, () -> { });
        assertEquals("Google sign-in was cancelled.", Prefs.get(a, "drive_msg"));
        // An account with this prefix has no grant in the store, so the save below is refused with
        // NeedsSignIn.
        Prefs.put(a, "drive_account", "not-granted-" + email);
        try {
            DriveSaver.save(a, shot("INS-1001", 1, ""), new byte[] {1}, null, "", 0);
            fail("saved without a grant");
        } catch (DriveSaver.NeedsSignIn expected) {
            // The refusal also leaves needsSignIn set.
            assertTrue(DriveSaver.needsSignIn(a));
        }
        Prefs.put(a, "drive_account", email);
        // Signing in again clears both the need to sign in and the cancellation message.
        connected();
        assertFalse(DriveSaver.needsSignIn(a));
        assertEquals("", Prefs.get(a, "drive_msg"));
    }
}
