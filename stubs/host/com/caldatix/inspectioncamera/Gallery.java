package com.caldatix.inspectioncamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's MediaStore (authority "media"), which Robolectric doesn't have:
 * images and videos as rows in SQLite, their bytes in files, and a change notice on each insert,
 * so the camera folder can be written to and watched.
 */
public class Gallery extends ContentProvider {
    private SQLiteDatabase db;

    static void install() { Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY); }

    /** A photo that the camera app saved into this folder, such as "DCIM/Camera/". */
    static Uri add(Context c, String folder, String name, byte[] bytes) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        v.put("bytes", bytes);
        return c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER)");
        return true;
    }

    /** "images" or "video", from content://media/external/images/media[/id]. */
    private static String kind(Uri uri) { return uri.getPathSegments().get(1); }

    private static boolean one(Uri uri) { return uri.getPathSegments().size() > 3; }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        List<String> values = new ArrayList<>(Arrays.asList(kind(uri)));
        if (one(uri)) values.add(String.valueOf(ContentUris.parseId(uri)));
        if (args != null) values.addAll(Arrays.asList(args));
        String where = "kind = ?" + (one(uri) ? " AND _id = ?" : "") + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("files", columns, where, values.toArray(new String[0]), null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("kind", kind(uri));
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        byte[] bytes = v.getAsByteArray("bytes");
        v.remove("bytes");
        // A photo given with its bytes shows only once they are written, as a camera's pending shot does.
        db.beginTransaction();
        Uri row;
        try {
            row = ContentUris.withAppendedId(uri, db.insert("files", null, v));
            if (bytes != null) try (OutputStream out = new FileOutputStream(file(row))) { out.write(bytes); }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(Uri row) {
        File dir = new File(getContext().getFilesDir(), "gallery");
        dir.mkdirs();
        return new File(dir, String.valueOf(ContentUris.parseId(row)));
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
