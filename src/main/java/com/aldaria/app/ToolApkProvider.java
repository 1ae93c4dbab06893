/*
 * Serves installer files exported into cache/toolapk to other apps through content URIs under
 * AUTHORITY, the form MainActivity.onDownload builds. openFile maps the URI's last path segment to
 * a file in that folder and opens it read-only. getType always reports the package-archive MIME
 * type, and query, insert, delete and update do nothing.
 */
package com.aldaria.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 把 cache/toolapk/ 里导出的安装包以 content:// 只读交给系统安装器。 */
public class ToolApkProvider extends ContentProvider {

    /**
     * MainActivity.onDownload builds its install URIs from this constant.
     */
    public static final String AUTHORITY = "com.aldaria.app.toolapk";

    @Override public boolean onCreate() { return true; }

    /** content://com.aldaria.app.toolapk/quark-123.apk → cache/toolapk/quark-123.apk */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(new File(getContext().getCacheDir(), "toolapk"), uri.getLastPathSegment());
        // The requested mode is ignored and the file is always opened read-only; a missing file
        // surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
