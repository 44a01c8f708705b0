/*
 * Shows a still photo scaled to fit the view, with two draggable line segments over it, and
 * measures the angle between them. Touches are mapped to image pixels through the fit rectangle
 * set in the last onDraw, so pts always holds bitmap coordinates, and each drag step notifies
 * listener. degrees() folds the angle between the lines, and rise, label and detail express it as
 * rise over 12. render() draws the lines and a caption onto a full-resolution copy of the bitmap.
 */
package com.caldatix.inspectioncamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** Tap-and-drag measuring on a still photo. Two lines, each from one dot to the other.
 *  The angle between the two lines is the roof pitch, shown as rise over 12. */
class PitchView extends View {
    final float[] pts = new float[8];          // x,y pairs: A1 A2 B1 B2, image pixels
    private final Bitmap img;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF fit = new RectF();
    private final float dens;
    /**
     * Index of the point being dragged, or -1 when none is held.
     */
    private int drag = -1;

    static final int BLUE = 0xFF22D3EE, GOLD = 0xFFF97316;
    interface Listener { void changed(PitchView v); }
    Listener listener;

    PitchView(Context c, Bitmap bmp) {
        super(c);
        img = bmp;
        dens = c.getResources().getDisplayMetrics().density;
        // For a 1000x800 photo, the level line runs from (150,576) to (850,576). The sloped line
        // runs from (250,440) to (600,265), a rise of 175 over a run of 350, so about 26.6 degrees
        // or 6/12.
        float w = bmp.getWidth(), h = bmp.getHeight();
        // Start with one level line and one sloped line.
        set(0, w * 0.15f, h * 0.72f);
        set(1, w * 0.85f, h * 0.72f);
        set(2, w * 0.25f, h * 0.55f);
        set(3, w * 0.60f, h * 0.55f - w * 0.35f * 0.5f);
    }

    private void set(int i, float x, float y) { pts[2 * i] = x; pts[2 * i + 1] = y; }

    /** Angle between the two lines, folded into 0..90 degrees. */
    double degrees() {
        double a = Math.atan2(-(pts[7] - pts[5]), pts[6] - pts[4]);   // screen y points down, flip it
        double b = Math.atan2(-(pts[3] - pts[1]), pts[2] - pts[0]);
        // Lines have no direction, so the difference is folded by steps of 180: for example, 170
        // becomes -10 and then 10.
        double d = Math.toDegrees(a - b);
        while (d > 90) d -= 180;
        while (d < -90) d += 180;
        return Math.abs(d);
    }

    /**
     * For example, 26.57 degrees gives 6.0, and 45 degrees gives 12.
     */
    static double rise(double deg) { return Math.tan(Math.toRadians(deg)) * 12.0; }

    static String label(double deg) {
        // At 80 degrees the rise is already about 68/12, and it grows without bound towards 90.
        if (deg >= 80) return "Too steep";
        return Math.round(rise(deg)) + "/12";
    }

    static String detail(double deg) {
        return String.format(Locale.US, "%.1f/12, %.1f degrees", rise(deg), deg);
    }

    @Override protected void onDraw(Canvas cv) {
        float vw = getWidth(), vh = getHeight();
        // Uniform scale so the whole photo fits. A 4000x3000 photo in a 1080x1920 view gets s =
        // 0.27 and is drawn 1080x810, with its top at 555.
        float s = Math.min(vw / img.getWidth(), vh / img.getHeight());
        float w = img.getWidth() * s, h = img.getHeight() * s;
        fit.set((vw - w) / 2f, (vh - h) / 2f, (vw + w) / 2f, (vh + h) / 2f);
        cv.drawColor(Color.BLACK);
        cv.drawBitmap(img, null, fit, null);
        drawLines(cv, fit.left, fit.top, s, 3f * dens, 14f * dens, true);
    }

    /** Draws the two lines and their ends. Used by onDraw() and render(). */
    void drawLines(Canvas cv, float ox, float oy, float s, float lw, float hit, boolean ring) {
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int l = 0; l < 2; l++) {
            int col = l == 0 ? BLUE : GOLD;
            float x1 = ox + pts[4 * l] * s, y1 = oy + pts[4 * l + 1] * s;
            float x2 = ox + pts[4 * l + 2] * s, y2 = oy + pts[4 * l + 3] * s;
            // Each line is drawn twice: a translucent black stroke 1.9 times wider, then the
            // coloured stroke on top. Ends are hollow rings of radius hit on screen, or solid dots
            // 1.6 times lw when rendered.
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xAA000000); paint.setStrokeWidth(lw * 1.9f);
            cv.drawLine(x1, y1, x2, y2, paint);
            paint.setColor(col); paint.setStrokeWidth(lw);
            cv.drawLine(x1, y1, x2, y2, paint);
            for (int e = 0; e < 2; e++) {
                float cx = e == 0 ? x1 : x2, cy = e == 0 ? y1 : y2;
                paint.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
                paint.setColor(col); paint.setStrokeWidth(lw);
                cv.drawCircle(cx, cy, ring ? hit : lw * 1.6f, paint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Before the first layout fit is empty and touches are ignored.
        if (fit.width() <= 0) return false;
        float s = fit.width() / Math.max(1, img.getWidth());
        float ix = (e.getX() - fit.left) / s, iy = (e.getY() - fit.top) / s;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                drag = -1;
                // The grab radius is 48 dp, measured in screen pixels. The nearest point inside it
                // wins, and a tap away from every point leaves drag at -1.
                float best = 48f * dens;
                for (int i = 0; i < 4; i++) {
                    float dx = (pts[2 * i] - ix) * s, dy = (pts[2 * i + 1] - iy) * s;
                    float dd = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dd < best) { best = dd; drag = i; }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // The point is clamped to the bitmap bounds so it cannot leave the photo.
                if (drag >= 0) {
                    set(drag,
                        Math.max(0, Math.min(img.getWidth(), ix)),
                        Math.max(0, Math.min(img.getHeight(), iy)));
                    invalidate();
                    if (listener != null) listener.changed(this);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(e);
    }

    /** The photo with the two lines drawn on and the pitch written along the bottom. */
    Bitmap render() {
        // Draws on a mutable ARGB copy so img is unchanged. The line width is 0.5% of the longer
        // side, for example 20 px for 4000 px.
        Bitmap out = img.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(out);
        float lw = Math.max(out.getWidth(), out.getHeight()) / 1000f * 5f;
        drawLines(cv, 0, 0, 1f, lw, 0, false);

        double d = degrees();
        String txt = "Roof pitch " + label(d) + "  (" + String.format(Locale.US, "%.1f", d) + "\u00B0)";
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.WHITE);
        tp.setTypeface(Typeface.DEFAULT_BOLD);
        // Text size is 5% of the shorter side, with 18 px as the minimum. The dark bar is 1.7
        // times that height, and the baseline offset centres the text in it.
        float ts = Math.max(18f, Math.min(out.getWidth(), out.getHeight()) * 0.05f);
        tp.setTextSize(ts);
        float bar = ts * 1.7f;
        Paint bp = new Paint(); bp.setColor(0xB0000000);
        cv.drawRect(0, out.getHeight() - bar, out.getWidth(), out.getHeight(), bp);
        cv.drawText(txt, ts * 0.6f, out.getHeight() - bar / 2f + ts * 0.35f, tp);
        return out;
    }
}
