/*
 * Shows one issue preview image. newInstance stores the URL in the fragment's arguments, and
 * onCreateView reads it back, inflates the page and has Glide load the image into the view while a
 * progress bar shows.
 */
package com.zenvalin.magazine.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvalin.magazine.R;

/**
 * One preview image of an issue, loaded from its URL.
 */
public class IssuePreviewFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onCreateView; both must use it for the URL to arrive.
     */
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_issue_preview_page, container, false);
        ImageView imageView = view.findViewById(R.id.previewImage);
        // Final so that the anonymous Glide target below can capture it.
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        // The progress bar is hidden when the image arrives.
        Glide.with(this).load(getArguments().getString(ARG_PREVIEW_URL))
                .into(new DrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Hidden first; super.onResourceReady then puts the drawable into the
                        // image view.
                        progressBar.setVisibility(View.GONE);
                        super.onResourceReady(resource, transition);
                    }
                });
        return view;
    }
}
