/*
 * Stand-in for the request object that the WebView's engine hands to a WebViewClient or
 * ServiceWorkerClient: it carries a method, URL, headers and the main-frame and gesture flags.
 */
package com.valvavia.statistics;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public final class WebRequest implements WebResourceRequest {
    private final String method;
    private final Uri url;
    private final Map<String, String> headers;
    private final boolean mainFrame, gesture;

    public WebRequest(String method, String url, Map<String, String> headers, boolean mainFrame, boolean gesture) {
        this.method = method;
        this.url = Uri.parse(url);
        this.headers = headers;
        this.mainFrame = mainFrame;
        this.gesture = gesture;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
