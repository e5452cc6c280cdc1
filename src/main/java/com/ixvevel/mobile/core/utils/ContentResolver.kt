package com.ixvevel.mobile.core.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The name under which the content is shown, or the URI's last segment when the provider has none.
 */
fun ContentResolver.getDisplayName(uri: Uri): String? {
    // A null cursor, an empty result or a null column falls through to the URI's last segment.
    // That segment can itself be null.
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
    }
    return uri.lastPathSegment
}
