/*
 * Prints a web view's content by wrapping the web view's own print adapter and passing layout and
 * write calls straight through to it. The static print entry point builds the wrapper and hands it
 * to the system print manager under a fixed job name. When the job finishes, or when no context or
 * print manager is available, a script runs in the page to reload it if it lacks a title element.
 */
package com.ixvevel.mobile.core.coupler.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.ixvevel.mobile.core.widgets.OdooWebView;

public class OPrintDocumentAdapter extends PrintDocumentAdapter {
    private final OdooWebView webView;
    private final PrintDocumentAdapter adapter;
    /**
     * Private, so instances come only from print; each call creates a fresh inner adapter named
     * like the print job.
     */
    private OPrintDocumentAdapter(OdooWebView webView) {
        adapter = webView.createPrintDocumentAdapter("WebViewPrintDocument");
        this.webView = webView;
    }

    @Override
    public void onFinish() {
        // The inner adapter is finished first, and only then is the page check run.
        adapter.onFinish();
        this.refreshPage();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // Layout and write are pure delegation, so all pagination and PDF output come from the web
        // view's own adapter.
        adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        adapter.onWrite(pages, destination, cancellationSignal, callback);
    }

    // Reloads the page when the document has no title element
    private void refreshPage(){
        webView.runJavaScript("(function (){" +
                " if(!document.querySelector('title')) " +
                "location.reload(); " +
                "})();",null);
    }

    /**
     * Both early exits still run refreshPage, so the page check happens even when no print dialog
     * opens.
     */
    private void process() {
        Context context = webView.getContext();
        if (context == null) {
            this.refreshPage();
            return;
        }
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            this.refreshPage();
            return;
        }
        // The attributes are built with no settings, leaving media size and margins to the print
        // dialog.
        printManager.print("WebViewPrintDocument", this, new PrintAttributes.Builder().build());
    }

    public static void print(OdooWebView webView) {
        new OPrintDocumentAdapter(webView).process();
    }
}
