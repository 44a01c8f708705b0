/*
 * Shows a draggable floating Done button in an overlay window, together with an ongoing
 * notification, while the user is shooting, and removes both on request. show() always calls
 * hide() first, then posts the notification, and adds the overlay only when overlay permission is
 * granted. The attached view is kept in the static bar field so that hide() can remove it later.
 * Tapping the button runs done(), which hides everything and reopens MainActivity. The
 * notification's tap and its action open MainActivity through a PendingIntent. A dragged position
 * is saved in Prefs under done_x and done_y and restored on the next show.
 */
package com.caldatix.inspectioncamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

/** The "shooting" helper: a floating "Done" button (when overlays are
 *  allowed) plus a notification with a Done action. Either one brings
 *  MainActivity back to the front. */
final class ShootDone {
    /**
     * The channel id. postNote creates the channel the first time it finds it missing.
     */
    private static final String CHANNEL = "shooting";
    /**
     * Used for notify and cancel, and as the PendingIntent request code.
     */
    private static final int NOTE_ID = 8;
    /**
     * The overlay view currently attached, or null. It is static, so hide() finds it whichever
     * caller shows or hides.
     */
    private static View bar;

    private ShootDone() {}

    static boolean canFloat(Context c) {
        // True only when the user has granted the draw-over-other-apps permission.
        return Settings.canDrawOverlays(c);
    }

    /** Show the overlay button (idempotent) + the shade notification. */
    static void show(Context ctx) {
        // The application context is used throughout, so neither the static bar nor the touch
        // listener captures an Activity.
        Context app = ctx.getApplicationContext();
        // Removing any previous button and notification first keeps repeated show() calls from
        // stacking two buttons.
        hide(app);
        postNote(app);
        // Without overlay permission only the notification appears.
        if (!canFloat(app)) return;
        try {
            final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            TextView b = new TextView(app);
            b.setText("Done");
            b.setTextColor(0xFFFFFFFF);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setGravity(Gravity.CENTER);
            // Four-colour gradient with a white ring.
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF22D3EE, 0xFF8B5CF6, 0xFFEC4899, 0xFFF97316});
            // Sizes are given in dp and converted to pixels by dp(), so the button looks the same
            // across screen densities.
            bg.setCornerRadius(dp(app, 30));
            bg.setStroke(dp(app, 3), 0xFFFFFFFF);
            b.setBackground(bg);
            b.setPadding(dp(app, 28), dp(app, 14), dp(app, 28), dp(app, 14));
            b.setElevation(dp(app, 6));
            b.setContentDescription("Done shooting, back to Caldatix Inspect");

            // The overlay does not take focus, so key input still goes to the app underneath.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            // Top-start gravity makes lp.x and lp.y offsets from the top-left corner.
            lp.gravity = Gravity.TOP | Gravity.START;
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            long sx = Prefs.getLong(app, "done_x"), sy = Prefs.getLong(app, "done_y");
            // A stored value of 0 means no saved position. At a density of 1 on a 1080 px wide
            // screen, the default x is 930. A saved x of 1200 is clamped to 1020 so the button
            // stays on screen.
            lp.x = sx > 0 ? (int) Math.min(sx, dm.widthPixels - dp(app, 60)) : dm.widthPixels - dp(app, 150);
            lp.y = sy > 0 ? (int) Math.min(sy, dm.heightPixels - dp(app, 60)) : dm.heightPixels / 3;

            // A press and release without moving is a tap; moving past the
            // touch slop drags the button and saves its position instead.
            final int slop = ViewConfiguration.get(app).getScaledTouchSlop();
            b.setOnTouchListener(new View.OnTouchListener() {
                // The raw touch point and the window position at ACTION_DOWN, and whether this
                // gesture has become a drag.
                float rx, ry;
                int ox, oy;
                boolean moved;
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            rx = e.getRawX(); ry = e.getRawY(); ox = lp.x; oy = lp.y; moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = e.getRawX() - rx, dy = e.getRawY() - ry;
                            // Once moved is set it stays set, so small later movements keep
                            // dragging. With a slop of 24, dx 10 is ignored, dx 30 starts the
                            // drag, and a later dx of 5 is still applied.
                            if (moved || Math.abs(dx) >= slop || Math.abs(dy) >= slop) {
                                moved = true;
                                // Only the left and top edges are clamped while dragging. The
                                // right and bottom limits are applied when show() next restores
                                // the position.
                                lp.x = Math.max(0, ox + (int) dx);
                                lp.y = Math.max(0, oy + (int) dy);
                                try { wm.updateViewLayout(v, lp); } catch (Exception ignored) {}
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (moved) {
                                // Positions are stored as at least 1 because show() treats only
                                // values above 0 as saved, so a drag to the very edge still
                                // counts.
                                Prefs.putLong(app, "done_x", Math.max(1, lp.x));
                                Prefs.putLong(app, "done_y", Math.max(1, lp.y));
                            } else done(app);
                            return true;
                        default:
                            return true;
                    }
                }
            });
            // addView can throw, for example if the permission was revoked. The catch below then
            // leaves bar null.
            wm.addView(b, lp);
            bar = b;
        } catch (Exception ignored) {
            bar = null; // overlay failed — the notification still works
        }
    }

    /** Hides the button and notification and brings MainActivity to the front. */
    static void done(Context ctx) {
        Context app = ctx.getApplicationContext();
        hide(app);
        try {
            // NEW_TASK is required when starting an activity from a non-Activity context.
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one.
            app.startActivity(new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception ignored) {}
    }

    static void hide(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (bar != null) {
            try {
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeView(bar);
            } catch (Exception ignored) {}
            // Cleared even if removeView threw, so a stale view is never removed twice.
            bar = null;
        }
        try {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE_ID);
        } catch (Exception ignored) {}
    }

    private static void postNote(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android keeps a channel's settings once it exists, so these values take effect only
            // on first creation.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                // High importance, but without sound, vibration or badge.
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Done shooting button", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Shows a Done button while Multiple has the camera open.");
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            // FLAG_UPDATE_CURRENT makes a later show() replace the intent stored under the same
            // request code.
            PendingIntent pi = PendingIntent.getActivity(ctx, NOTE_ID,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The body tap and the Done action fire the same intent, which only opens
            // MainActivity. Neither calls done() here.
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Shooting: " + Prefs.get(ctx, "watch_address"))
                .setContentText("Tap Done when you're finished")
                .setContentIntent(pi)
                .addAction(new Notification.Action.Builder(null, "Done", pi).build())
                .setOngoing(true).setAutoCancel(true).setOnlyAlertOnce(true)
                // The note clears itself after 3h.
                .setTimeoutAfter(3 * 60 * 60 * 1000L);
            // Posting under the same id replaces any earlier shooting notification.
            nm.notify(NOTE_ID, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * At a density of 3.0, 30 dp becomes 90 px. Fractions are truncated by the int cast.
     */
    private static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }
}
