package com.caldatix.inspectioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

/** Test helper: reads, taps and types into an activity's views (MainActivity's, ReviewActivity's) by their words. */
final class Screen {
    private Screen() { }

    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The view that says exactly these words, else the first that contains them. */
    static TextView find(Activity a, String words) {
        View t = first(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(words));
        if (t == null) t = first(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(words));
        if (t == null) throw new AssertionError("No view says: " + words + "\n" + text(a));
        return (TextView) t;
    }

    static void tap(Activity a, String words) {
        find(a, words).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint is these words. */
    static void type(Activity a, String hint, String words) {
        View e = first(a.getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        if (e == null) throw new AssertionError("No field: " + hint + "\n" + text(a));
        ((EditText) e).setText(words);
    }

    /** Lets background work and delayed tasks (on a clock that moves 100 ms a try) finish and come back until the screen shows the words. */
    static void waitFor(Activity a, String words) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !text(a).contains(words); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Never showed: " + words + "\n" + text(a));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static View first(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
