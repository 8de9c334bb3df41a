// Stand-in for the device's media store (the "media" content provider), which Robolectric does not
// have. When an app that targets an SDK below 30 hands a file:// EXTRA_OUTPUT to the camera, the
// framework first asks this provider's scan_file call for a content URI of that file and gives the
// camera that URI instead. The provider answers with content://media/external/file/<n> and opens
// such a URI onto its file, as the camera writes through it. AppHost and the tests register it.
package server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaProvider extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    /** Makes a new media store the app's content resolver answers from. */
    public static void register() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.equals("scan_file"))
            return null;
        files.add(new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int n = Integer.parseInt(uri.getLastPathSegment());
        if (n < 1 || n > files.size())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(n - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
