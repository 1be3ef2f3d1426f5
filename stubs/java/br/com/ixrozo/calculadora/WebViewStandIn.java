/*
 * Stand-in for the WebView's engine, which Robolectric does not run: on top of Robolectric's
 * ShadowWebView, every page load calls the WebViewClient's page callbacks as a real load does,
 * every script handed to evaluateJavascript is kept in order for the host to read, and the print
 * adapter is a plain one that lays out and writes an empty document.
 */
package br.com.ixrozo.calculadora;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation @Override protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }

    @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            }
        };
    }
}
