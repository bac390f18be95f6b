// Stand-in for Jockey's com.jockeyjs.Jockey (JockeyJS Android, not served): messages between the app and the
// page in a WebView. The page sends through jockey:// URLs, which Jockey's web view client takes; the app sends by
// calling the page's Jockey.trigger.
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {

    void on(String type, JockeyHandler handler);

    void send(String type, WebView toWebView, Object withPayload);

    void configure(WebView webView);

    void setWebViewClient(WebViewClient client);
}
