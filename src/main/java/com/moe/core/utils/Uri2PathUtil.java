/*
 * Turns a Uri into a file path. A file uri gives its path directly; any other uri is looked up in
 * the DATA column through the ContentResolver.
 */
package com.moe.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Uri2PathUtil {

    /** The file path behind a file:// or content:// uri, or null when none is known. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor or an empty one falls through to return null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            // Failures such as a missing DATA column are logged, and the method returns null.
            MLog.e("uri path: " + e);
        }
        return null;
    }
}
