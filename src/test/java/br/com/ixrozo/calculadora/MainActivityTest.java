package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static WebResourceRequest get(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void startServesTheBundledPageWithThePolicyHeader() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get("https://appassets.androidplatform.net/assets/index.html", true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals(NativeRequestPolicy.CONTENT_SECURITY_POLICY, page.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals(404, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get("https://appassets.androidplatform.net/assets/../x.js", false)).getStatusCode());
    }
}
