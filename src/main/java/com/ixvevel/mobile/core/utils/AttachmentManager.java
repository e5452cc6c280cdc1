/*
 * Keeps the file URIs shared into the app until the page asks for files. handleIncomingAttachments
 * adds the streams of send intents to one pending list, and showSnackbar puts an indefinite
 * snackbar over the view and records that page's URL. doUpdateVisitedHistory and
 * updateAvailableApps put the snackbar up again when the URL differs. handleFileChooser hands over
 * the whole list, clears it and takes the snackbar down. Adding files does not show the snackbar,
 * so callers show it themselves.
 */
package com.ixvevel.mobile.core.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;
import com.ixvevel.mobile.R;
import com.ixvevel.mobile.core.widgets.OdooWebView;

import java.util.ArrayList;

/**
 * Files shared to the app wait here, with a snackbar saying so, until the page's next file chooser
 * receives them.
 */
public class AttachmentManager {
    /**
     * Grows across several incoming intents, in arrival order, and only handleFileChooser empties
     * it.
     */
    private final ArrayList<Uri> pendingAttachments = new ArrayList<>();
    private Snackbar snackbar;
    /**
     * URL of the page the snackbar was last put over; null when that view was not a WebView.
     */
    private String snackbarUrl;

    public void handleIncomingAttachments(Intent intent) {
        // A missing intent, any other action, or a send intent without a stream extra adds
        // nothing.
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                pendingAttachments.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                pendingAttachments.addAll(uris);
            }
        }
    }

    public boolean hasPendingAttachments() {
        return !pendingAttachments.isEmpty();
    }

    public boolean hasSnackbar() {
        return snackbar != null;
    }

    public void showSnackbar(View view) {
        // Indefinite, so it stays until doUpdateVisitedHistory or handleFileChooser dismisses it.
        snackbar = SnackbarManager.make(view, R.string.attachments_waiting, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        snackbarUrl = view instanceof WebView ? ((WebView) view).getUrl() : null;
    }

    /**
     * Shows the snackbar again over the page now shown when the page changed.
     */
    public void doUpdateVisitedHistory(View view, String url) {
        // TextUtils.equals counts two nulls as equal, so moving between pages whose URLs are both
        // null keeps the old snackbar.
        if (snackbar != null && !TextUtils.equals(url, snackbarUrl)) {
            snackbar.dismiss();
            showSnackbar(view);
            // Replaces the URL that showSnackbar read from the view, so the next comparison uses
            // the URL this call was given.
            snackbarUrl = url;
        }
    }

    public void updateAvailableApps(UserSession userSession, OdooWebView webView) {
        // Nothing is shown again before any snackbar exists or after the files are handed over.
        if (hasSnackbar() && hasPendingAttachments()) {
            doUpdateVisitedHistory(webView, webView.getUrl());
        }
    }

    /**
     * Hands the waiting files to the page's file input and forgets them.
     */
    public void handleFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback) {
        // An empty list gives an empty array, not null; the page receives the files once and then
        // they are forgotten.
        filePathCallback.onReceiveValue(pendingAttachments.toArray(new Uri[0]));
        pendingAttachments.clear();
        if (snackbar != null) {
            snackbar.dismiss();
            // Cleared so hasSnackbar turns false and doUpdateVisitedHistory stops showing it
            // again.
            snackbar = null;
        }
    }
}
