/*
 * Pages through a list of preview URLs, giving each position a fresh IssuePreviewFragment for that
 * URL.
 */
package com.zenvalin.magazine.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One IssuePreviewFragment per preview URL, in the given order.
 */
public class IssuePreviewFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<String> previewUrls;

    public IssuePreviewFragmentStatePagerAdapter(FragmentManager fm, List<String> previewUrls) {
        super(fm);
        // The caller's list is kept by reference, and getCount reads its size on each call.
        this.previewUrls = previewUrls;
    }

    @Override
    public Fragment getItem(int position) {
        return IssuePreviewFragment.newInstance(previewUrls.get(position));
    }

    @Override
    public int getCount() {
        return previewUrls.size();
    }
}
