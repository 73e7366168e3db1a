package dh.health.digital.hospital.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a picked content or file URI into a file of the app's cache, so it can be compressed.
 */
public class FileUtil {
    private static final int BUFFER_SIZE = 8 * 1024;

    private FileUtil() {
    }

    /** A copy of the URI's content in the cache directory, under the picked file's name. */
    public static File from(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        File dir = new File(context.getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            inputStream.close();
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, fileName(context, uri));
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static String fileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception ignored) {
                // fall back to the path's last segment
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Only the last path part, so a name cannot lead out of the directory.
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "picked_" + System.currentTimeMillis();
        }
        return name;
    }
}
