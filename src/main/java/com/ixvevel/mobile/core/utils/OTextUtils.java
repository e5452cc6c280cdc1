package com.ixvevel.mobile.core.utils;

import android.text.TextUtils;

public class OTextUtils {
    /**
     * Empty text, and the "false" and "null" that the server sends for unset values, count as
     * nothing.
     */
    public static boolean isNull(String value) {
        // The comparison is case-sensitive, so "False" or "NULL" count as text.
        return TextUtils.isEmpty(value) || value.equals("false") || value.equals("null");
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
