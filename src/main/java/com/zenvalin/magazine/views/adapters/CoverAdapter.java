/*
 * Supplies the pages of a ViewPager, one per cover URL string in the list. Each page inflates a
 * cell, binds the adapter's own image and progress-bar fields to it, and asks Glide to load the
 * cover bitmap into the image, hiding that page's spinner once the bitmap arrives. The constructor
 * stores the data and attaches itself to the pager, so building the adapter is enough to show the
 * covers. A tap on any page goes to one listener, which gets no position. The page view itself
 * serves as the key object: it is added to the container on creation and removed on destroy.
 */
package com.zenvalin.magazine.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvalin.magazine.R;

import java.util.List;

public class CoverAdapter extends PagerAdapter {

    private static final String TAG = "CoverAdapter";
    private Context mContext;
    private ViewPager mViewPager;
    private LayoutInflater mInflater;
    private List<String> contents;
    private OnItemClickListener mOnItemClickListener;

    /**
     * These bound fields point at whichever page was inflated last, because ButterKnife.bind
     * rebinds them on every instantiateItem call, so they are only reliable inside that call.
     */
    @BindView(R.id.cover) ImageView mImageView;
    @BindView(R.id.progressBar) ProgressBar mProgressBar;

    /**
     * Every field is set before setAdapter, which hands this adapter to the pager and may lead it
     * to call back into getCount or instantiateItem.
     */
    public CoverAdapter(Context context, ViewPager viewPager, List<String> contents) {
        this.setData(contents);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.mViewPager = viewPager;
        this.mViewPager.setAdapter(this);
    }

    /**
     * Stores the list by reference, and getCount and instantiateItem read it directly.
     */
    public void setData(List<String> contents) {
        this.contents = contents;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view as its key object, so identity comparison is
        // enough to match a page to its view.
        return view == o;
    }

    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false because container.addView below adds the view once it is set up.
        View itemView = mInflater.inflate(R.layout.view_issue_cover_cell, container, false);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick();
                }
            }
        });

        // get cover
        String coverUrl = contents.get(position);

        // keep this page's progress bar, the bound field is rebound for every page
        final ProgressBar progressBar = mProgressBar;
        // Glide loads the bitmap asynchronously. The target wraps this page's image view, and on
        // arrival it hides the captured progress bar before the superclass puts the bitmap into
        // the image.
        Glide.with(mContext).asBitmap().load(coverUrl)
                .into(new BitmapImageViewTarget(mImageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        progressBar.setVisibility(View.GONE);
                        super.onResourceReady(resource, transition);
                    }
                });

        container.addView(itemView);
        // Each page view's id is set to its position in the list.
        itemView.setId(position);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the itemView that instantiateItem returned, hence the cast.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    public interface OnItemClickListener {
        void onItemClick();
    }
}
