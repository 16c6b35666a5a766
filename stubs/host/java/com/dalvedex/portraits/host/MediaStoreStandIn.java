/*
 * Part of the start-up host (stubs/, not the app): stands in for the device's media store, which
 * Robolectric doesn't have (it answers an insert with a made-up row and drops what is written).
 * Registered for the "media" authority, it keeps each inserted row as the file
 * <folder>/<RELATIVE_PATH>/<DISPLAY_NAME> under a local folder (the setting portraits.mediaFolder),
 * opens it for writing and deletes it.
 */
package com.dalvedex.portraits.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, File> rows = new ConcurrentHashMap<>();
    private long lastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File directory = new File(System.getProperty("portraits.mediaFolder"), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(directory, name);
        try {
            directory.mkdirs();
            // As the device does, a name already taken gets a number: "x (1).png".
            for (int n = 1; !file.createNewFile(); n++) {
                int dot = name.lastIndexOf('.');
                file = new File(directory, dot < 0 ? name + " (" + n + ")"
                        : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            return null;
        }
        long id = ++lastId;
        rows.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException("No media row " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = rows.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
