// Stand-in for androidx.core's FileProvider (on no registry here): content URIs for files under the cache dir.
package androidx.core.content;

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
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /** content://authority/cache/<path under the cache dir>; files elsewhere are refused. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        // This stub serves only the cache dir, under the name "cache". The androidx FileProvider
        // takes its roots and names from the paths XML in the provider's meta-data.
        try {
            String root = context.getCacheDir().getCanonicalPath(), path = file.getCanonicalPath();
            if (!path.startsWith(root + "/")) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            return new Uri.Builder().scheme("content").authority(authority).path("cache" + path.substring(root.length())).build();
        } catch (IOException e) { throw new IllegalArgumentException(e); }
    }

    File fileFor(Uri uri) throws FileNotFoundException {
        try {
            String root = getContext().getCacheDir().getCanonicalPath(), path = uri.getPath();
            File file = path == null || !path.startsWith("/cache/") ? null : new File(root, path.substring(7)).getCanonicalFile();
            if (file == null || !file.getPath().startsWith(root + "/")) throw new FileNotFoundException(String.valueOf(uri));
            return file;
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Opens read-only whatever mode is asked; androidx opens in the requested mode.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try { File file = fileFor(uri); MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); cursor.addRow(new Object[]{file.getName(), file.length()}); return cursor; }
        catch (FileNotFoundException e) { return null; }
    }
    @Override public String getType(Uri uri) { String path = String.valueOf(uri.getPath()); return path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".json") ? "application/json" : "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    /**
     * androidx deletes the file and returns 1 or 0; this stub throws.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external deletes"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }
}
