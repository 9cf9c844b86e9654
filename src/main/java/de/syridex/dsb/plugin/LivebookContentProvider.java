/*
 * Serves files stored inside per-livebook ZIP archives in the app's files directory to other apps
 * through content URIs. openFile splits the URI path into a livebook id, which names the archive
 * file, and a remaining path, which LivebookURLProtocol.encode turns into the entry name; the
 * entry's stream is then copied to the caller by writeDataToPipe. CONTENT_URI is built in onCreate
 * and read by the plugin when it hands documents to viewer apps.
 */
package de.syridex.dsb.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LivebookContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<InputStream> {

    private static String PROVIDER_NAME = null;
    /**
     * Stays null until onCreate runs; it ends with a slash, so callers append "livebookId/path"
     * straight to it.
     */
    public static Uri CONTENT_URI = null;

    @Override
    public boolean onCreate() {
        PROVIDER_NAME = getContext().getPackageName();
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME +  "/");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Yields null for extensions that have no special case and that MimeTypeMap does not know.
        return LivebookURLProtocol.getMimeTypeFromPath(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Example: "/book1/docs/a.pdf" gives urlPath "book1/docs/a.pdf", livebookId "book1", entry
        // path "docs/a.pdf" and archive filesDir/book1.
        String urlPath = uri.getPath().replaceFirst("/", "");
        String livebookId = urlPath.split("/")[0];
        String urlPathWithoutLivebookId = urlPath.replaceFirst(livebookId + "/", "");
        String filesDir = getContext().getFilesDir().getPath();
        String zipFile = filesDir + File.separator + livebookId;
        if (new File(zipFile).exists()) {
            try {
                ZipFile zip = new ZipFile(zipFile);
                ZipEntry entry = zip.getEntry(LivebookURLProtocol.encode(urlPathWithoutLivebookId));
                if (entry != null) {
                    // The archive stays open here; openPipeHelper runs writeDataToPipe on a
                    // background thread, and closing the openEntry stream there also closes the
                    // archive.
                    return openPipeHelper(uri, getType(uri), null, LivebookURLProtocol.openEntry(zip, entry), this);
                }
                zip.close();
            } catch (Exception ex) {
                Log.d("LIVEBOOK", "error reading zip file: " + zipFile);
            }
        }
        else {
            Log.d("LIVEBOOK", "zip file not found: " + zipFile);
        }
        // A missing archive, a missing entry and a read error all end here with null.
        return null;
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, InputStream is) {

        // Copies in 8 KB chunks until read reports end of stream with -1.
        final byte[] buf = new byte[8192];
        int len;
        FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());

        try {
            while ((len = is.read(buf)) >= 0) {
                fout.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("LIVEBOOK", "failed transferring file", e);
        } finally {
            // Closing the input also closes the ZIP archive, and closing the output ends the pipe
            // so the reading app sees end of file.
            try { is.close(); } catch (IOException d) {}
            try { fout.close(); } catch (IOException d) {}
        }
    }

    // Methoden ohne Verwendung

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider only serves file content, so queries, inserts, updates and deletes return
        // no rows, no URI and zero counts.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }


}
