/*
 * Shares files from the cache dir's shots folder through content URIs under the AUTH authority.
 * The static helpers create a file there (newShot), turn it into a URI (uriFor) and delete old
 * files (tidy). The provider methods map a URI's last path segment back to a file in that folder
 * through fileFor, then serve it with openFile, query, getType and delete. Insert and update
 * change nothing.
 */
package com.caldatix.inspectioncamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Serves files from the cache dir's "shots" folder. */
public class ShotProvider extends ContentProvider {
    /**
     * The authority placed in every URI that uriFor builds.
     */
    static final String AUTH = "com.caldatix.inspectioncamera.shots";

    static File dir(Context c) {
        // The folder is created on demand, so callers can use the result directly.
        File d = new File(c.getCacheDir(), "shots");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File newShot(Context c, String name) throws Exception {
        File f = new File(dir(c), name);
        // An existing file with the same name is replaced by a new empty one.
        if (f.exists()) f.delete();
        f.createNewFile();
        return f;
    }

    static Uri uriFor(File f) {
        // Encoding keeps names containing spaces or other reserved characters as a single path
        // segment. getLastPathSegment in fileFor returns the decoded name.
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(f.getName()));
    }

    /** Deletes shots older than a day. */
    static void tidy(Context c) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        // Anything last modified more than 24 hours before now is deleted, whoever created it. For
        // example, a file modified 25 hours ago goes and one modified 23 hours ago stays.
        long cut = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File f : fs) if (f.lastModified() < cut) f.delete();
    }

    @Override public boolean onCreate() { return true; }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting "/" and ".." keeps the resolved file directly inside the shots folder.
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        return new File(dir(getContext()), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", is turned into open flags. A rejected name throws
        // FileNotFoundException, and so can ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = fileFor(uri);
            // With no projection, both supported columns are returned.
            String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            List<String> names = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (String col : cols) {
                // Only the display name and the size are supported. Any other requested column is
                // left out of the cursor.
                if (OpenableColumns.DISPLAY_NAME.equals(col)) { names.add(col); vals.add(f.getName()); }
                else if (OpenableColumns.SIZE.equals(col)) { names.add(col); vals.add(f.length()); }
            }
            // The cursor always holds exactly one row for the file.
            MatrixCursor mc = new MatrixCursor(names.toArray(new String[0]), 1);
            mc.addRow(vals.toArray());
            return mc;
        } catch (FileNotFoundException e) {
            // A rejected name yields a null cursor.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        // The type is chosen by file extension. Anything that is neither .html nor .pdf is
        // reported as JPEG.
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".pdf")) return "application/pdf";
        return "image/jpeg";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) {
        // Returns 1 when the file was deleted and 0 when it was not, including for rejected names.
        try { return fileFor(uri).delete() ? 1 : 0; } catch (FileNotFoundException e) { return 0; }
    }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
