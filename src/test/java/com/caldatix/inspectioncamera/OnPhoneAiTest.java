package com.caldatix.inspectioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.RandomAccessFile;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * Behind the gate: the on-phone A-I through the LiteRT-LM stand-in, with the model as a finished download leaves it.
 * Native graphics, because the review screen decodes through ImageDecoder with a sample size, which the legacy shadows don't do.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class OnPhoneAiTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Before public void paidAndSignedIn() throws Exception {
        StandIn.paidAndSignedIn(c, "ai@acme.example");
        // OnPhoneAi keeps its engine in a static, so an earlier test's engine is let go first.
        OnPhoneAi.release();
    }

    @After public void unpaid() throws Exception {
        StandIn.paid(false);
    }

    /** The model file at its full length (sparse, as ModelDownloadTest makes its .part) and the state READY. */
    private void modelReady() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(ModelStore.file(c), "rw")) {
            f.setLength(ModelStore.SIZE);
        }
        ModelStore.setState(c, ModelStore.READY);
    }

    /** Shots of INS-1001, one per colour with its note, open in the review screen. */
    private ReviewActivity review(int[] colors, String[] notes) throws Exception {
        for (int i = 0; i < colors.length; i++) {
            Queue.add(c, new JSONObject().put("iid", "INS-1001").put("pid", "p" + i).put("note", notes[i])
                    .put("uri", Gallery.add(c, "DCIM/Camera/", "IMG_" + i + ".jpg", HomeTest.jpeg(colors[i])).toString()));
        }
        Intent open = new Intent(c, ReviewActivity.class).putExtra(ReviewActivity.EXTRA_IID, "INS-1001");
        return Robolectric.buildActivity(ReviewActivity.class, open).setup().get();
    }

    /** The home screen once today's schedule is in: its arrival draws the screen again, question box and all. */
    private MainActivity home() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(a, "12 Birch Lane");
        return a;
    }

    private static MainActivity ask(MainActivity a, String question) {
        Screen.type(a, "Ask the A-I", question);
        Screen.tap(a, "Ask");
        return a;
    }

    @Test public void aLookDraftsFromThePhotoAndItsNoteAndAQuestionIsAnsweredOnTheCpu() throws Exception {
        modelReady();
        ReviewActivity r = review(new int[] { Color.rgb(20, 20, 20), Color.rgb(128, 120, 110) },
                new String[] { "Water heater has no strap", "" });
        r.openFull(0);
        Screen.tap(r, "A-I look");
        Screen.waitFor(r, "A 400x300 photo, too dark to judge.\nAbout \"Water heater has no strap\": this belongs under Water heater.");
        r.step(1);
        Screen.tap(r, "A-I look");
        Screen.waitFor(r, "A 400x300 photo, evenly lit.\nCopy");

        MainActivity a = ask(home(), "Is the attic ladder safe?");
        Screen.waitFor(a, "About \"Is the attic ladder safe?\": this belongs under Attic.");
        // The GPU failed cleanly here: the latch is cleared and nothing keeps later loads off the GPU.
        assertFalse(OnPhoneAi.INSTANCE.getUsingGpu());
        assertEquals("", Prefs.get(c, "ai_gpu_trying"));
        assertEquals("", Prefs.get(c, "ai_cpu_only"));
    }

    @Test public void aGpuLoadThatDiedKeepsThisVersionOnTheCpuAndAnUpdateTriesTheGpuAgain() throws Exception {
        modelReady();
        // "1" is the manifest's versionCode; a latch left set means the last GPU load took the app down.
        Prefs.putNow(c, "ai_gpu_trying", "1");
        Screen.waitFor(ask(home(), "Roof"), "About \"Roof\": this belongs under Roof.");
        assertEquals("", Prefs.get(c, "ai_gpu_trying"));
        assertEquals("1", Prefs.get(c, "ai_cpu_only"));

        OnPhoneAi.release();
        // Records of an older version: this version gets one GPU try, which fails cleanly and records nothing.
        Prefs.put(c, "ai_cpu_only", "0");
        Prefs.putNow(c, "ai_gpu_trying", "0");
        Screen.waitFor(ask(home(), "Garage door"), "About \"Garage door\": this belongs under Garage.");
        assertEquals("", Prefs.get(c, "ai_gpu_trying"));
        assertEquals("0", Prefs.get(c, "ai_cpu_only"));
    }

    @Test public void withoutTheModelTheLookAndTheQuestionSayItIsntDownloaded() throws Exception {
        ReviewActivity r = review(new int[] { Color.GRAY }, new String[] { "Crack in the slab" });
        r.openFull(0);
        Screen.tap(r, "A-I look");
        assertTrue(Screen.text(r).contains("On-phone A-I isn't downloaded yet (3.5 GB, Wi-Fi only).\n\nStart it from the home screen when you're on Wi-Fi."));
        assertTrue(Screen.find(r, "A-I look").isEnabled());

        // The question box shows only with the model ready; a model deleted since then is caught by the job.
        modelReady();
        MainActivity a = home();
        assertTrue(ModelStore.file(c).delete());
        Screen.waitFor(ask(a, "Roof"), "The on-phone A-I isn't downloaded yet. It downloads on Wi-Fi from the home screen.");
    }

    @Test public void aLookQueuedBeforeAReleaseIsDroppedAndTheNextQuestionBuildsTheEngineAgain() throws Exception {
        modelReady();
        // A first question builds the engine that the release then closes.
        Screen.waitFor(ask(home(), "Roof"), "this belongs under Roof.");
        List<String> looked = new ArrayList<>();
        OnPhoneAi.Answer toList = new OnPhoneAi.Answer() {
            public void onAnswer(String text) { looked.add(text); }
            public void onError(String message) { looked.add(message); }
        };
        byte[] jpeg = HomeTest.jpeg(Color.WHITE);
        Bitmap white = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int gen = OnPhoneAi.generation();
        OnPhoneAi.release();
        OnPhoneAi.lookAt(c, gen, white, "Exterior", toList);
        // Jobs run one at a time in order, so once this answer shows the dropped look has had its turn.
        Screen.waitFor(ask(home(), "Plumbing"), "About \"Plumbing\": this belongs under Plumbing.");
        assertTrue(looked.isEmpty());
        OnPhoneAi.lookAt(c, OnPhoneAi.generation(), white, "Exterior", toList);
        Screen.waitFor(ask(home(), "HVAC"), "this belongs under HVAC.");
        assertEquals("A 400x300 photo, very bright, details washed out.\nAbout \"Exterior\": this belongs under Exterior.", looked.get(0));
    }
}
