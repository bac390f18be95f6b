// Stand-in for Jockey's com.jockeyjs.JockeyImpl (not served). configure(webView) enables JS and installs Jockey's
// web view client, which handles the page's jockey://event/<id>?<envelope> URLs (envelope: JSON {id, type,
// payload}, URL-encoded, as the page's jockey.js sends them) by running the handlers registered with on(type)
// and answering the page with Jockey.triggerCallback(id); every other call goes to the client set with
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JockeyImpl implements Jockey {

    private static final String SCHEME = "jockey";

    private final Gson gson = new Gson();
    private final Map<String, List<JockeyHandler>> handlers = new HashMap<>();
    private final JockeyWebViewClient client = new JockeyWebViewClient();
    private int messageCount = 0;

    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void on(String type, JockeyHandler handler) {
        if (!handlers.containsKey(type)) {
            handlers.put(type, new ArrayList<JockeyHandler>());
        }
        handlers.get(type).add(handler);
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

    @SuppressWarnings("unchecked")
    private void triggerEventFromWebView(WebView webView, Uri uri) {
        Map<String, Object> envelope = gson.fromJson(uri.getQuery(), Map.class);
        Object type = envelope.get("type");
        Map<Object, Object> payload = (Map<Object, Object>) envelope.get("payload");
        List<JockeyHandler> typeHandlers = handlers.get(type);
        if (typeHandlers != null) {
            for (JockeyHandler handler : typeHandlers) {
                handler.doPerform(payload);
            }
        }
        webView.evaluateJavascript("Jockey.triggerCallback(" + JSONObject.quote(uri.getLastPathSegment()) + ")", null);
    }

    private class JockeyWebViewClient extends WebViewClient {
        WebViewClient delegate;

        private boolean handled(WebView view, Uri uri) {
            if (!SCHEME.equals(uri.getScheme())) {
                return false;
            }
            if ("event".equals(uri.getHost())) {
                triggerEventFromWebView(view, uri);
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
