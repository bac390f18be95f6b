/*
 * Pages through the article list returned by ArticleStreamingContentManager, creating an
 * ArticleFragment for each position from that article's id.
 */
package com.zenvalin.magazine.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.models.Article;

import java.util.List;

/**
 * One ArticleFragment per stored article, in the order ArticleStreamingContentManager lists them.
 */
public class ArticleFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Article> articles;

    public ArticleFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
        // Read once here; getCount and getItem both use this same list reference, so positions
        // stay in step with it.
        articles = ArticleStreamingContentManager.getInstance().getArticles();
    }

    @Override
    public Fragment getItem(int position) {
        return ArticleFragment.newInstance(articles.get(position).getArticleId());
    }

    @Override
    public int getCount() {
        return articles.size();
    }
}
