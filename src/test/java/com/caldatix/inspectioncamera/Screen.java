package com.caldatix.inspectioncamera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: reads and taps MainActivity's views by their words. */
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

    static TextView find(Activity a, String words) {
        TextView t = find(a.getWindow().getDecorView(), words);
        if (t == null) throw new AssertionError("No view says: " + words + "\n" + text(a));
        return t;
    }

    private static TextView find(View v, String words) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), words);
                if (t != null) return t;
            }
        }
        return null;
    }
}
