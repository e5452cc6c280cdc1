package com.ixvevel.mobile.core.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileUtils {
    /**
     * The MIME type of the file name's or URL's extension, or null when it is unknown.
     */
    public static String getMimeTypeFromURL(String url) {
        // Drops the query and fragment, e.g. "a/b.PDF?x=1" becomes "a/b.PDF", which gives
        // extension "pdf".
        String name = url.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        // A dot in a directory name, as in "a.b/c", is not taken as an extension.
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
