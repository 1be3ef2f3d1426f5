/*
 * Stand-in for the system's document provider behind the pickers: a content provider whose
 * content URIs name files of this machine, typed by their extension and opened in the mode asked.
 */
package br.com.ixrozo.calculadora;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class DocumentsStandIn extends ContentProvider {
    static final String AUTHORITY = "stub.documents";

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document")
            .appendQueryParameter("file", file.getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = uri.getQueryParameter("file");
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
            : name.endsWith(".webp") ? "image/webp" : name.endsWith(".json") ? "application/json"
            : name.endsWith(".pdf") ? "application/pdf" : "text/plain";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getQueryParameter("file")), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Gives null, so no display name or size can be read. The system documents provider answers
     * such queries with a cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
