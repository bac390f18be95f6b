package com.zenvalin.magazine.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvalin.magazine.R;

/**
 * One preview page of an issue, loaded from its URL.
 */
public class IssuePreviewFragment extends Fragment {

    private static final String ARG_PREVIEW_URL = "preview_url";

    public static IssuePreviewFragment newInstance(String url) {
        IssuePreviewFragment fragment = new IssuePreviewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PREVIEW_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issue_preview_page, container, false);
        WebView webView = view.findViewById(R.id.previewPage);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        // The progress bar is hidden when the page has loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getArguments().getString(ARG_PREVIEW_URL));
        return view;
    }
}
