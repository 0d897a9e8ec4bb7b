// Stand-in for the device's WebView engine, which Robolectric lacks: pages load at once (the
// client hears onPageStarted and onPageFinished, and a loaded page reports progress 100) or, when
// a test takes the network away, fail in the main frame; the web message listeners of
// androidx.webkit are kept with their origin rules, so that a test can post a page's message,
// which reaches a listener only from an allowed origin.
package net.lanrolor.wms.stubs;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    private record Listener(WebView web, String name, Set<String> rules, WebViewCompat.WebMessageListener receiver) {}
    private static final List<Listener> listeners = new ArrayList<>();

    @RealObject private WebView web;
    private boolean offline;

    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) {
        if (!offline) performSuccessfulPageLoadClientCallbacks(); else performNoPageLoadClientCallbacks();
        super.loadUrl(url, headers);
        if (!offline) return;
        offline = false;
        getWebViewClient().onPageStarted(web, url, null);
        getWebViewClient().onReceivedError(web, request(url), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        getWebViewClient().onPageFinished(web, url);
    }

    /** The next page that loads fails in the main frame, as with no network. */
    public static void goOffline(WebView web) { ((WebEngine) Shadow.extract(web)).offline = true; }

    @Implementation protected int getProgress() { return getUrl() == null ? 0 : 100; }

    /** The user follows a link to url in the main frame: the page loads unless the client takes it. */
    public static void follow(WebView web, String url) {
        if (!((WebEngine) Shadow.extract(web)).getWebViewClient().shouldOverrideUrlLoading(web, request(url))) web.loadUrl(url);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page at origin (scheme://host) posts data to the object named name; false if no listener may take it. */
    public static boolean post(WebView web, String name, String origin, boolean mainFrame, String data) {
        boolean delivered = false;
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener.web() != web || !listener.name().equals(name) || !(listener.rules().contains("*") || listener.rules().contains(origin))) continue;
            listener.receiver().onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, null);
            delivered = true;
        }
        return delivered;
    }

    @Resetter public static void reset() {
        ShadowWebView.reset();
        listeners.clear();
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation protected static void addWebMessageListener(WebView web, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
            listeners.add(new Listener(web, name, rules, listener));
        }
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation protected static boolean isFeatureSupported(String feature) { return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature); }
    }
}
