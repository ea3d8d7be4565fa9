package ir.melnorex.colorcar.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class PhoneRequestShareProvider extends ContentProvider {

    private static final String AUTHORITY =
            "ir.melnorex.colorcar.companion.requests";

    @Override
    public boolean onCreate() {
        // No setup is needed; the cache directory is found from getContext() on each request.
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        if (uri == null
                || !"content".equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority())
                || uri.getQuery() != null
                || uri.getFragment() != null
                || uri.getPathSegments().size() != 2
                || !"request".equals(uri.getPathSegments().get(0))
                || !uri.getLastPathSegment().matches(
                "[a-f0-9]{32}\\.ccphone")) {
            throw new FileNotFoundException("Unknown phone request");
        }
        File directory = new File(
                getContext().getCacheDir(), "shared-phone-requests");
        File target = new File(directory, uri.getLastPathSegment());
        try {
            // Comparing canonical paths refuses a name that resolves outside the shared directory,
            // for example through a link, even when the name itself passes the pattern.
            if (!target.isFile()
                    || target.length() < 1L
                    || target.length() > 4_096L
                    || !directory.getCanonicalFile()
                    .equals(target.getCanonicalFile().getParentFile())) {
                throw new FileNotFoundException("Missing phone request");
            }
            return target;
        } catch (IOException ignored) {
            throw new FileNotFoundException("Invalid request path");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(
            Uri uri, String mode
    ) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw" or "w" fail before any path is resolved.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only phone request");
        }
        return ParcelFileDescriptor.open(
                file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            file(uri);
            return "application/octet-stream";
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Selection and sort arguments are ignored; the single row reports a fixed display name,
     * whatever the stored file name is, and the live file length.
     */
    @Override
    public Cursor query(
            Uri uri, String[] columns, String selection,
            String[] selectionArgs, String sortOrder
    ) {
        try {
            File target = file(uri);
            String[] names = columns == null
                    ? new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            }
                    : columns;
            MatrixCursor cursor = new MatrixCursor(names, 1);
            Object[] row = new Object[names.length];
            // Requested columns other than display name and size stay null in the row.
            for (int index = 0; index < names.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(names[index])) {
                    row[index] = "ColorCar-Phone-Request.ccphone";
                }
                if (OpenableColumns.SIZE.equals(names[index])) {
                    row[index] = target.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String selection,
            String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(
            Uri uri, String selection, String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Read-only");
    }
}
