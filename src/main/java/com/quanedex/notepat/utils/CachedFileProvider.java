package com.quanedex.notepat.utils;

import logging.Logger2;

import app.core.AppComponents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {

    /**
     * Columns returned by query when the caller passes no projection.
     */
    private static final String[] defaultProjection = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    private static final String AUTHORITY = "com.quanedex.notepat.CachedFileProvider";

    /**
     * These two helpers trim query's column and value arrays to the number of entries actually
     * filled.
     */
    private static Object[] copyObjects(Object[] original, int size) {
        Object[] newArray = new Object[size];
        System.arraycopy(original, 0, newArray, 0, size);
        return newArray;
    }

    private static String[] copyStrings(String[] original, int size) {
        String[] newArray = new String[size];
        System.arraycopy(original, 0, newArray, 0, size);
        return newArray;
    }

    public static Uri buildUri(String noteId) {
        return Uri.parse(String.format("content://%s/%s", AUTHORITY, noteId));
    }

    public static String getCachedFilePath(Context context, Uri uri) {
        return context.getCacheDir() + File.separator + uri.getLastPathSegment();
    }

    /**
     * Compares canonical paths so that segments such as ".." and symbolic links are resolved
     * before the check. Appending the separator to the base makes a sibling such as
     * <cacheDir>-old, or the cache directory itself, fail the prefix test. Every failure surfaces
     * as FileNotFoundException.
     */
    private static File resolveCachedFile(Context context, Uri uri) throws FileNotFoundException {
        final File file = new File(getCachedFilePath(context, uri));
        final String canonicalPath;
        final String basePath;
        try {
            canonicalPath = file.getCanonicalPath();
            basePath = context.getCacheDir().getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        if (!canonicalPath.startsWith(basePath + File.separator)) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        return file;
    }

    private UriMatcher uriMatcher;
    private Logger2 logger;

    /**
     * Returns 1 only when the resolved file existed and was removed; a rejected URI, a missing
     * context or a failed delete all give 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        int count;

        if (context != null) {
            File file;
            try {
                file = resolveCachedFile(context, uri);
            } catch (FileNotFoundException e) {
                return 0;
            }
            count = file.delete() ? 1 : 0;
        } else {
            count = 0;
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //not supported
        return null;
    }

    @Override
    public boolean onCreate() {
        // Registers a single-segment pattern with code 1; openFile accepts only URIs that match
        // it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);

        logger = AppComponents.getInstance(getContext()).getDataCache();

        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String filePath;
        ParcelFileDescriptor descriptor;

        if (uriMatcher.match(uri) != 1) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        //look up cached file by uri
        final File cacheFile;

        cacheFile = resolveCachedFile(getContext(), uri);
        filePath = cacheFile.getPath();

        //create new, empty file if cache file does not exist
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                logger.log("[CaFiPro] opFi " + e);
            }
        }

        //open file
        descriptor = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_WRITE);

        return descriptor;
    }

    /**
     * Unlike openFile, this method does not consult uriMatcher, and a rejected path yields a null
     * cursor rather than an exception.
     */
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path;
        String fileName;
        Object[] values;
        String[] columns;
        int i = 0;
        File cacheFile;
        MatrixCursor cursor;

        try {
            cacheFile = resolveCachedFile(getContext(), uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        path = cacheFile.getPath();
        fileName = uri.getLastPathSegment();

        if (projection == null) {
            projection = defaultProjection;
        }

        columns = new String[ projection.length ];
        values = new Object[ projection.length ];

        // Unknown column names are skipped, e.g. a projection of {DISPLAY_NAME, "x", SIZE} yields
        // two columns; i counts the filled slots for trimming below.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = fileName != null ? fileName : cacheFile.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                columns[i] = OpenableColumns.SIZE;
                values[i++] = cacheFile.length();
            }
        }

        columns = copyStrings(columns, i);
        values = copyObjects(values, i);

        // The cursor always holds exactly one row, even for a file that does not exist, whose size
        // then reads 0.
        cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        //unsupported, noop
        return 0;
    }
}
