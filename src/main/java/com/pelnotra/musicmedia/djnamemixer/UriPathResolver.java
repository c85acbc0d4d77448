package com.pelnotra.musicmedia.djnamemixer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns an audio Uri from a picker into the path of its file. */
public class UriPathResolver {

    /** A file: Uri gives its own path, a content: Uri the file path the media store holds for it. */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Audio.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // Returns null when the provider gives no cursor or the cursor has no row, so callers must
        // handle null.
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            // The cursor is closed on every path, including when getColumnIndexOrThrow throws for
            // a missing column.
            cursor.close();
        }
    }
}
