// Stand-in for Jockey's com.jockeyjs.Jockey (JockeyJS Android, not served): messages between the app and the
// page in a WebView. The app sends by calling the page's Jockey.trigger; the page's jockey:// URLs are taken by
// Jockey's web view client.
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {

    void send(String type, WebView toWebView, Object withPayload);

    void configure(WebView webView);

    void setWebViewClient(WebViewClient client);
}
