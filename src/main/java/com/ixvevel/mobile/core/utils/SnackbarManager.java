/*
 * Both overloads pass straight to Snackbar.make, one with literal text and one with a string
 * resource id.
 */
package com.ixvevel.mobile.core.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarManager {
    public static Snackbar make(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar make(View view, int textId, int duration) {
        return Snackbar.make(view, textId, duration);
    }
}
