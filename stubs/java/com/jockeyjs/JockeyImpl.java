// Stand-in for Jockey's com.jockeyjs.JockeyImpl (not served). configure(webView) enables JS and installs Jockey's
// web view client, which takes the page's jockey://event/<id>?<envelope> URLs and answers the page with
// Jockey.triggerCallback(id) (the app registers no handlers); every other call goes to the client set with
// setWebViewClient. send(type, webView, payload) runs Jockey.trigger(type, id, payload) in the page.
package com.jockeyjs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JockeyImpl implements Jockey {

    private static final String SCHEME = "jockey";

    private final Gson gson = new Gson();
    private final JockeyWebViewClient client = new JockeyWebViewClient();
    private int messageCount = 0;

    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void send(String type, WebView toWebView, Object withPayload) {
        String script = "Jockey.trigger(" + JSONObject.quote(type) + ", " + messageCount++ + ", " + gson.toJson(withPayload) + ")";
        toWebView.evaluateJavascript(script, null);
    }

    @Override
    public void configure(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client.delegate = client;
    }

    /**
     * Only URL loading, page start, page finish and resource errors reach the delegate; any other
     * WebViewClient callback keeps the base class behaviour, whereas Jockey's own client forwards
     * the rest as well.
     */
    private class JockeyWebViewClient extends WebViewClient {
        WebViewClient delegate;

        private boolean handled(WebView view, Uri uri) {
            if (!SCHEME.equals(uri.getScheme())) {
                return false;
            }
            // Other jockey hosts are consumed with no effect; Jockey itself also handles callback
            // URLs.
            if ("event".equals(uri.getHost())) {
                view.evaluateJavascript("Jockey.triggerCallback(" + JSONObject.quote(uri.getLastPathSegment()) + ")", null);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handled(view, Uri.parse(url))) {
                return true;
            }
            return delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (handled(view, request.getUrl())) {
                return true;
            }
            return delegate != null ? delegate.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (delegate != null) {
                delegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (delegate != null) {
                delegate.onReceivedError(view, request, error);
            }
        }
    }
}
