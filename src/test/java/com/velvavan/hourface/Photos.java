/*
 * Helpers that make test photos and hand them to the app the way a picker would. jpeg encodes a
 * plain bitmap of the given size, write saves bytes to a path, and rotate90 changes only the EXIF
 * orientation tag. mediaUri registers a content provider whose query returns the DATA column taken
 * from the Uri's path parameter, so the app resolves a picked Uri to a real file.
 */
package com.velvavan.hourface;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos a test makes, and the media store that hands their paths to the app as a picker would.
 */
public class Photos {

    public static byte[] jpeg(int width, int height) {
        // Filled with one colour. Only the size matters to the tests.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC9966);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static String write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }

    /** Marks a JPEG as taken with the camera turned by 90 degrees. */
    public static void rotate90(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // Only the tag changes and the pixels stay as they were, so the app must read the tag to
        // turn the photo.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /** A content Uri whose DATA column names the file, as the media store gives it; no row for a null path. */
    public static Uri mediaUri(String path) {
        // Every call registers a provider under the same authority.
        ShadowContentResolver.registerProviderInternal("test.media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                // With a path parameter the cursor holds one row naming that file. Without one it
                // is empty, which the no-row test relies on.
                if (uri.getQueryParameter("path") != null) cursor.addRow(new Object[]{uri.getQueryParameter("path")});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // Every Uri reports a JPEG type.
                return "image/jpeg";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes are not supported: insert returns null, and delete and update change no
                // rows.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        Uri media = Uri.parse("content://test.media/images/1");
        // A null path gives the bare Uri. Any other path is appended as an encoded query parameter
        // that query reads back.
        return path == null ? media : media.buildUpon().appendQueryParameter("path", path).build();
    }
}
