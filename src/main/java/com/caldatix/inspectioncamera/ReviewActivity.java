/*
 * Shows the shots this phone recorded for one inspection as a thumbnail grid, with a black
 * full-screen viewer stacked over it in the same root frame. The shot list comes once from
 * Queue.list as JSON objects, and a list index identifies a shot everywhere: grid position,
 * fullAt, step and the captions. One three-thread pool decodes thumbnails, full-size images and
 * A-I input, and results reach the UI through the main-thread handler. The token counters aiToken
 * and fullToken are bumped on each new request, so late results for a shot the viewer has left are
 * dropped. ZoomView turns gestures into zoom, pan, step and toggleBars calls.
 */
package com.caldatix.inspectioncamera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReviewActivity extends Activity {

    /**
     * Intent extra keys; a missing inspection id is read as an empty string before Queue.list is
     * called.
     */
    static final String EXTRA_IID = "iid";
    static final String EXTRA_ADDRESS = "address";

    private static final int INK = 0xFF0F172A, MUTED = 0xFF64748B, VIOLET = 0xFF8B5CF6;

    /**
     * Filled once in onCreate and never changed afterwards, so adapter positions and fullAt stay
     * valid for the activity's life.
     */
    private final List<JSONObject> shots = new ArrayList<>();
    /**
     * Keyed by the shot's uri string; the full viewer also reads it to show a preview at once.
     */
    private LruCache<String, Bitmap> thumbs;
    /**
     * Shared by thumbnail, full-image and A-I work; shutdownNow in onDestroy interrupts queued and
     * running decodes.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private int thumbPx;
    private FrameLayout full;
    private ZoomView fullImage;
    private TextView fullCount, fullCaption, fullPlay;
    private LinearLayout aiPanel;
    private TextView aiText, aiButton;
    private GridView grid;
    /**
     * fullAt is -1 while the viewer is closed; the two tokens count requests so async replies can
     * tell whether they are still current.
     */
    private int fullAt = -1, aiToken = 0, fullToken = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String iid = getIntent().getStringExtra(EXTRA_IID);
        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        shots.addAll(Queue.list(this, iid == null ? "" : iid));
        // Budget is the smaller of a sixth of the heap and 48 MiB; a 256 MiB heap gives about 42.7
        // MiB, a 512 MiB heap is capped at 48 MiB. sizeOf counts bytes, so the limit is in bytes,
        // not entries.
        thumbs = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 6, 48 * 1024 * 1024)) {
            protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
        };
        int sw = getResources().getDisplayMetrics().widthPixels;
        // Wide screens get five columns; e.g. a 1080 px screen under dp(600) gets three 360 px
        // cells, never under dp(80).
        int cols = sw > dp(600) ? 5 : 3;
        thumbPx = Math.max(dp(80), sw / cols);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView back = new TextView(this); back.setText("\u2039 Back"); back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        back.setTextColor(VIOLET); back.setTypeface(Typeface.DEFAULT_BOLD); back.setPadding(0, dp(6), dp(16), dp(6));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        head.addView(back);
        TextView title = new TextView(this);
        // Two-line header: the address (or "Photos") then the shot count with singular and plural
        // wording.
        title.setText((address == null || address.isEmpty() ? "Photos" : address)
                + "\n" + shots.size() + (shots.size() == 1 ? " shot on this phone" : " shots on this phone"));
        title.setTextColor(INK); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(head);

        // The grid is still added below the message; with no shots it just stays empty.
        if (shots.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No photos from this phone for this inspection yet. Photos taken on another phone or in the web app show in the web app.");
            empty.setTextColor(MUTED); empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            empty.setPadding(dp(16), dp(24), dp(16), dp(16));
            page.addView(empty);
        }

        grid = new GridView(this); grid.setNumColumns(cols); grid.setHorizontalSpacing(dp(2)); grid.setVerticalSpacing(dp(2));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new Thumbs());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int i, long id) { openFull(i); }
        });
        // Weight 1 with zero height lets the grid take all space left under the header.
        page.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page);

        // Full-screen viewer: pinch/double-tap zoom, swipe for the next shot, tap toggles the bars.
        full = new FrameLayout(this); full.setBackgroundColor(0xFF000000); full.setVisibility(View.GONE);
        // Children of the overlay are stacked in add order, so later views (bars, A-I button and
        // panel) draw over the image.
        fullImage = new ZoomView(this);
        full.addView(fullImage, new FrameLayout.LayoutParams(-1, -1));
        fullPlay = new TextView(this);
        fullPlay.setText("\u25B6  Play clip"); fullPlay.setTextColor(0xFFFFFFFF); fullPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        fullPlay.setTypeface(Typeface.DEFAULT_BOLD); fullPlay.setPadding(dp(24), dp(14), dp(24), dp(14));
        fullPlay.setBackgroundColor(0xAA000000); fullPlay.setVisibility(View.GONE);
        fullPlay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { playClip(); } });
        full.addView(fullPlay, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        fullCount = bar(Gravity.TOP); fullCaption = bar(Gravity.BOTTOM);
        full.addView(fullCount, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        full.addView(fullCaption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Runs after the bars are added so the A-I button and panel sit on top of them.
        buildAi();
        root.addView(full, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // Keep the screen on while reviewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts the grid scrolled to the last shot in the list.
        if (!shots.isEmpty()) grid.setSelection(shots.size() - 1);
    }

    /**
     * Shared style for the top counter and bottom caption overlays.
     */
    private TextView bar(int gravity) {
        TextView t = new TextView(this); t.setTextColor(0xFFFFFFFF); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setBackgroundColor(0x99000000); t.setPadding(dp(14), dp(10), dp(14), dp(12));
        t.setGravity(gravity == Gravity.TOP ? Gravity.CENTER_VERTICAL : Gravity.START); return t;
    }

    /**
     * Back first closes the viewer; only from the grid does it leave the activity.
     */
    @Override public void onBackPressed() { if (full.getVisibility() != View.VISIBLE) super.onBackPressed(); else closeFull(); }
    /**
     * Stops pending decodes and releases the on-phone A-I before the activity goes away.
     */
    @Override protected void onDestroy() { pool.shutdownNow(); OnPhoneAi.release(); super.onDestroy(); }

    // ---- thumbnails ----------------------------------------------------------

    private final class Thumbs extends BaseAdapter {
        public int getCount() { return shots.size(); }
        public Object getItem(int i) { return shots.get(i); }
        public long getItemId(int i) { return i; }

        /**
         * Recycled cells are reused by child position: index 0 is the image, index 1 the label.
         * The label reads e.g. "3 ▶ ✎" for the third shot when it is a video with a note.
         */
        public View getView(int i, View convert, ViewGroup parent) {
            FrameLayout cell;
            ImageView img;
            TextView mark;
            if (convert instanceof FrameLayout) {
                cell = (FrameLayout) convert;
                img = (ImageView) cell.getChildAt(0);
                mark = (TextView) cell.getChildAt(1);
            } else {
                cell = new FrameLayout(ReviewActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, thumbPx));
                img = new ImageView(ReviewActivity.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackgroundColor(0xFFE3E6EA);
                cell.addView(img, new FrameLayout.LayoutParams(-1, -1));
                mark = new TextView(ReviewActivity.this);
                mark.setTextColor(0xFFFFFFFF); mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mark.setBackgroundColor(0x88000000); mark.setPadding(dp(5), dp(2), dp(5), dp(2));
                cell.addView(mark, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
            }
            final JSONObject shot = shots.get(i);
            final boolean video = "video".equals(shot.optString("kind"));
            mark.setText((i + 1) + (video ? " \u25B6" : "") + (shot.optString("note").length() > 0 ? " \u270E" : ""));
            final String uri = shot.optString("uri");
            // The tag records which uri this ImageView currently shows, so async work can tell if
            // the cell was recycled.
            img.setTag(uri);
            Bitmap hit = thumbs.get(uri);
            // A cache miss sets null, clearing any bitmap left from the cell's previous shot.
            img.setImageBitmap(hit);
            if (hit == null) {
                final ImageView target = img;
                pool.execute(new Runnable() { public void run() {
                    // Skips the decode if the cell was rebound to another shot before the task
                    // ran.
                    if (!uri.equals(target.getTag())) return;
                    final Bitmap made = video ? videoFrame(uri, thumbPx) : decode(Uri.parse(uri), thumbPx);
                    // Failed decodes are not cached, so the next bind tries again.
                    if (made != null) thumbs.put(uri, made);
                    // Checked again on the main thread because the cell may have been rebound
                    // during the decode.
                    ui.post(new Runnable() { public void run() { if (uri.equals(target.getTag())) target.setImageBitmap(made); } });
                }});
            }
            return cell;
        }
    }

    // ---- full screen and navigation ------------------------------------------

    public void openFull(int i) {
        // Out-of-range positions are ignored; fullAt is set before showFull, which reads it.
        if (i < 0 || i >= shots.size()) return;
        fullAt = i;
        full.setVisibility(View.VISIBLE); fullCount.setVisibility(View.VISIBLE); fullCaption.setVisibility(View.VISIBLE);
        showFull();
    }

    // On-phone A-I over the full photo: look at the shown shot and draft a camera note.
    private void buildAi() {
        aiButton = new TextView(this); aiButton.setText("A-I look");
        aiButton.setTextColor(0xFFFFFFFF); aiButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        aiButton.setTypeface(Typeface.DEFAULT_BOLD); aiButton.setPadding(dp(16), dp(10), dp(16), dp(10));
        aiButton.setBackgroundColor(VIOLET);
        // Anchored top-right, pushed down dp(52) so it clears the counter bar.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        bp.topMargin = dp(52); bp.rightMargin = dp(10);
        full.addView(aiButton, bp);
        aiButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { aiLook(); } });
        aiPanel = new LinearLayout(this); aiPanel.setOrientation(LinearLayout.VERTICAL);
        aiPanel.setBackgroundColor(0xF0FFFFFF); aiPanel.setPadding(dp(14), dp(12), dp(14), dp(12));
        aiPanel.setVisibility(View.GONE);
        aiText = new TextView(this); aiText.setTextColor(INK); aiText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        aiPanel.addView(aiText);
        LinearLayout row = new LinearLayout(this); row.setPadding(0, dp(8), 0, 0);
        TextView copy = new TextView(this); copy.setText("Copy");
        copy.setTextColor(VIOLET); copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        copy.setTypeface(Typeface.DEFAULT_BOLD); copy.setPadding(0, dp(6), dp(24), dp(6));
        // Copies whatever the panel currently shows, status text included.
        copy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) {
                cb.setPrimaryClip(ClipData.newPlainText("A-I note", aiText.getText()));
                Toast.makeText(ReviewActivity.this, "Copied. Paste it into the note or the report.", Toast.LENGTH_SHORT).show();
            }
        }});
        row.addView(copy);
        TextView close = new TextView(this); close.setText("Close");
        close.setTextColor(MUTED); close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setPadding(0, dp(6), 0, dp(6));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideAi(); } });
        row.addView(close);
        aiPanel.addView(row);
        TextView note = new TextView(this);
        note.setText("Draft from the A-I on this phone. Check it before it goes in a report.");
        note.setTextColor(MUTED); note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        aiPanel.addView(note);
        // Docked at the bottom, covering the caption bar while open.
        full.addView(aiPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    // Always clear an open reading when the photo changes. A reading belongs to the shot it
    // was drawn from; on a move it would sit over the wrong photo.
    private void hideAi() {
        // Bumping the token makes show() drop any answer still on its way for the previous shot.
        aiToken++;
        if (aiPanel != null) aiPanel.setVisibility(View.GONE);
        // The button is hidden for video shots and shown again for photos, using the current
        // fullAt.
        if (aiButton != null) { aiButton.setText("A-I look"); aiButton.setEnabled(true); aiButton.setVisibility(fullAt >= 0 && fullAt < shots.size() && "video".equals(shots.get(fullAt).optString("kind")) ? View.GONE : View.VISIBLE); }
    }

    private void aiLook() {
        if (fullAt < 0) return;
        // Without a ready model only the status text is shown; no token is taken and the button
        // stays enabled.
        if (!ModelStore.isReady(this)) {
            aiPanel.setVisibility(View.VISIBLE);
            aiText.setText(ModelStore.statusLine(this) + "\n\nStart it from the home screen when you're on Wi-Fi.");
            return;
        }
        final JSONObject shot = shots.get(fullAt);
        // token ties the reply to this request; gen is passed to OnPhoneAi along with the image.
        final int token = ++aiToken;
        final int gen = OnPhoneAi.generation();
        aiButton.setText("A-I is looking..."); aiButton.setEnabled(false);
        pool.execute(new Runnable() { public void run() {
            // Decoded with a 1024 bound; by decode's sampling the long edge ends between 1024 and
            // 2047 px unless the source is smaller.
            final Bitmap bm = decode(Uri.parse(shot.optString("uri")), 1024);
            if (bm == null) { show(token, "This shot is no longer on the phone."); return; }
            // Checked after the decode, which can be slow, so no A-I work starts for a closing
            // activity.
            if (isFinishing() || isDestroyed()) return;
            OnPhoneAi.lookAt(ReviewActivity.this, gen, bm, shot.optString("note"),
                new OnPhoneAi.Answer() {
                    public void onAnswer(String t) { show(token, t); }
                    public void onError(String m) { show(token, m); }
                });
        }});
    }

    private void show(final int token, final String text) {
        ui.post(new Runnable() { public void run() {
            // Stale replies (the shot changed or the panel was closed) and replies after finish
            // are discarded here.
            if (token != aiToken || isFinishing()) return;
            aiButton.setText("A-I look"); aiButton.setEnabled(true);
            aiText.setText(text);
            aiPanel.setVisibility(View.VISIBLE);
        }});
    }

    private void closeFull() {
        // Setting null drops the viewer's hold on the large bitmap.
        full.setVisibility(View.GONE); fullImage.setImage(null);
        // Scrolls the grid to the shot that was last viewed.
        if (fullAt >= 0) grid.setSelection(fullAt);
        fullAt = -1;
    }

    public void step(int dir) {
        // Stops at either end; there is no wrap-around.
        int next = fullAt + dir;
        if (next < 0 || next >= shots.size()) return;
        fullAt = next; showFull();
    }

    public void toggleBars() {
        // Counter and caption always share one visibility, decided from the counter.
        int on = fullCount.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        fullCount.setVisibility(on); fullCaption.setVisibility(on);
    }

    private void showFull() {
        // hideAi runs first so an old reading is cleared and the A-I button matches the new shot's
        // kind.
        hideAi();
        final JSONObject shot = shots.get(fullAt);
        final boolean video = "video".equals(shot.optString("kind"));
        fullCount.setText((fullAt + 1) + " of " + shots.size() + "   \u00B7   swipe for more, Back for the grid");
        StringBuilder cap = new StringBuilder();
        long when = shot.optLong("takenAt");
        // A missing or zero takenAt skips the time; otherwise e.g. 14:05 shows as "2:05 PM" in the
        // device time zone.
        if (when > 0) cap.append(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(when)));
        String state = shot.optString("state");
        // "done" reads Uploaded, "failed" reads Didn't send yet, and any other state, empty
        // included, reads Sending.
        cap.append(cap.length() > 0 ? "  \u00B7  " : "").append("done".equals(state) ? "Uploaded" : "failed".equals(state) ? "Didn't send yet" : "Sending");
        String note = shot.optString("note");
        if (note.length() > 0) cap.append("\n").append(note);
        fullCaption.setText(cap.toString());
        fullPlay.setVisibility(video ? View.VISIBLE : View.GONE);
        // A cached thumbnail shows instantly while the real (larger) image loads behind it.
        fullImage.setImage(thumbs.get(shot.optString("uri")));
        // Each showFull takes a new token, so a slow decode for a shot swiped past cannot replace
        // the current image.
        final int token = ++fullToken;
        // Twice the longest screen edge, e.g. 4800 on a 1080x2400 screen, leaving room to zoom
        // before pixels blur.
        final int maxDim = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 2;
        pool.execute(new Runnable() { public void run() {
            final Bitmap full = video ? videoFrame(shot.optString("uri"), maxDim)
                    : decode(Uri.parse(shot.optString("uri")), maxDim);
            ui.post(new Runnable() { public void run() {
                if (token != fullToken || isFinishing()) return;
                if (full != null) fullImage.setImage(full);
                else if (thumbs.get(shot.optString("uri")) == null) {
                    fullImage.setImage(null);
                    fullCaption.setText("This shot is no longer on the phone (it may have been deleted from the Gallery).");
                }
            }});
        }});
    }

    /**
     * Hands the clip to another app with read access to its uri; any failure, such as no matching
     * app, becomes a toast.
     */
    public void playClip() {
        if (fullAt < 0) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(shots.get(fullAt).optString("uri")), "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Toast.makeText(this, "No app on this phone can play the clip.", Toast.LENGTH_LONG).show();
        }
    }

    // ---- image decoding --------------------------------------------------------

    public Bitmap decode(Uri uri, final int maxDim) {
        // API 28 and up uses ImageDecoder; older versions probe bounds, sample, decode and rotate
        // by EXIF by hand.
        ContentResolver resolver = getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), new ImageDecoder.OnHeaderDecodedListener() {
                    public void onHeaderDecoded(ImageDecoder d, ImageDecoder.ImageInfo info, ImageDecoder.Source s) {
                        Size size = info.getSize();
                        int longEdge = Math.max(size.getWidth(), size.getHeight());
                        int sample = 1;
                        while (longEdge / (sample * 2) >= maxDim) sample *= 2;
                        d.setTargetSampleSize(sample);
                        // Requests a software-backed bitmap rather than the decoder's default
                        // allocation.
                        d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }
                });
            }
            BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
            // Bounds-only pass fills outWidth and outHeight without allocating pixels; each pass
            // needs its own stream.
            try (InputStream in = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, probe); }
            int sample = 1;
            while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= maxDim) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = sample;
            Bitmap bm;
            try (InputStream in = resolver.openInputStream(uri)) { bm = BitmapFactory.decodeStream(in, null, opts); }
            // Orientation is read from a third stream; any failure leaves rot at 0 and the
            // unrotated bitmap is returned.
            int rot = 0;
            try (InputStream in = resolver.openInputStream(uri)) {
                int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
            } catch (Exception ignored) {}
            if (bm != null && rot != 0) {
                Matrix m = new Matrix(); m.postRotate(rot);
                // Builds a rotated copy, swapping width and height for 90 and 270.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            return bm;
        } catch (Throwable t) { return null; }
    }

    public Bitmap videoFrame(String uri, int maxDim) {
        try {
            // On API 29 and up the content resolver's thumbnail is tried first; if it throws, the
            // retriever path below runs.
            if (Build.VERSION.SDK_INT >= 29)
                return getContentResolver().loadThumbnail(Uri.parse(uri), new Size(maxDim, maxDim), null);
        } catch (Throwable ignored) {}
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        try {
            mr.setDataSource(this, Uri.parse(uri));
            // Grabs a frame at time zero; a null frame means no preview.
            Bitmap f = mr.getFrameAtTime(0);
            if (f == null) return null;
            int longEdge = Math.max(f.getWidth(), f.getHeight());
            if (longEdge <= maxDim) return f;
            // Downscales keeping aspect, e.g. 1920x1080 with maxDim 360 gives scale 0.1875 and
            // 360x203.
            float scale = maxDim / (float) longEdge;
            return Bitmap.createScaledBitmap(f, Math.round(f.getWidth() * scale), Math.round(f.getHeight() * scale), true);
        } catch (Throwable t) { return null; }
        finally { try { mr.release(); } catch (Throwable ignored) {} }
    }

    // ---- pinch / double-tap / pan zoom with swipe paging ------------------------

    private final class ZoomView extends ImageView {
        /**
         * The one matrix holding zoom and pan; scale() reads MSCALE_X, which only post-scales and
         * translates change.
         */
        private final Matrix m = new Matrix();
        private final ScaleGestureDetector pinch;
        private final GestureDetector gest;
        /**
         * Scale at which the whole image fits the view; fit() sets it, and pinch limits and
         * zoomed() use it.
         */
        private float minScale = 1f;

        ZoomView(Context c) {
            super(c);
            setScaleType(ScaleType.MATRIX);
            pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector d) {
                    // Target scale is clamped to between fit and six times fit, then applied as a
                    // relative factor around the fingers.
                    float want = scale() * d.getScaleFactor();
                    want = Math.max(minScale, Math.min(minScale * 6f, want));
                    float f = want / scale();
                    m.postScale(f, f, d.getFocusX(), d.getFocusY());
                    clamp();
                    return true;
                }
            });
            gest = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) { return true; }
                public boolean onSingleTapConfirmed(MotionEvent e) { toggleBars(); return true; }
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap returns to fit when zoomed, otherwise zooms 2.5x about the tapped
                    // point.
                    if (scale() > minScale * 1.05f) fit();
                    else { m.postScale(2.5f, 2.5f, e.getX(), e.getY()); clamp(); }
                    return true;
                }
                public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                    // Drag pans only when zoomed; clamp keeps the image from sliding off screen.
                    if (zoomed()) { m.postTranslate(-dx, -dy); clamp(); }
                    return true;
                }
                public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                    // Paging swipes work only at fit scale; returning false for a null start event
                    // leaves it unhandled.
                    if (zoomed() || a == null) return false;
                    float dx = b.getX() - a.getX();
                    // Needs over dp(60) of travel and a mostly horizontal fling; a leftward swipe
                    // moves to the next shot.
                    if (Math.abs(dx) > dp(60) && Math.abs(vx) > Math.abs(vy)) step(dx < 0 ? 1 : -1);
                    return true;
                }
            });
        }

        void setImage(Bitmap bm) {
            setImageBitmap(bm);
            // Fit is posted so it runs after the new drawable is in place and the view has a size.
            post(new Runnable() { public void run() { fit(); } });
        }

        /**
         * A 5% margin stops small rounding after pinching back from counting as zoomed.
         */
        public boolean zoomed() { return scale() > minScale * 1.05f; }

        public float scale() { float[] v = new float[9]; m.getValues(v); return v[Matrix.MSCALE_X]; }

        public void fit() {
            // Without an image or before layout the matrix resets to identity; onSizeChanged calls
            // fit again once sized.
            if (getDrawable() == null || getWidth() == 0) { m.reset(); setImageMatrix(m); return; }
            float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
            // Fits inside and centers: a 4000x3000 image in a 1080x2000 view gets 0.27, drawn
            // 1080x810 with a 595 px top offset.
            minScale = Math.min(getWidth() / dw, getHeight() / dh);
            m.reset(); m.postScale(minScale, minScale);
            m.postTranslate((getWidth() - dw * minScale) / 2f, (getHeight() - dh * minScale) / 2f);
            setImageMatrix(m);
        }

        public void clamp() {
            if (getDrawable() == null) return;
            RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            m.mapRect(r);
            float dx = 0, dy = 0;
            // Per axis: a smaller image is centered, a larger one is shifted to remove any gap at
            // either edge.
            if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2f - r.left;
            else if (r.left > 0) dx = -r.left;
            else if (r.right < getWidth()) dx = getWidth() - r.right;
            if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2f - r.top;
            else if (r.top > 0) dy = -r.top;
            else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
            m.postTranslate(dx, dy);
            setImageMatrix(m);
        }

        /**
         * A size change, such as rotation, refits and drops the current zoom.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }

        @Override public boolean onTouchEvent(MotionEvent e) {
            pinch.onTouchEvent(e);
            // Tap, scroll and fling detection pauses while a pinch is in progress, so a pinch is
            // not read as a swipe.
            if (!pinch.isInProgress()) gest.onTouchEvent(e);
            return true;
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen.
     */
    public int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
