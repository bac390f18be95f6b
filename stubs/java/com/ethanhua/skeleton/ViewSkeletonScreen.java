// Stand-in for Skeleton's com.ethanhua.skeleton.ViewSkeletonScreen (not served). show() puts the skeleton layout,
// under a shimmer band of the given colour and angle, in the view's place in its parent (same index, same layout
// params, same id); hide() puts the view back. The band's place follows the clock (one sweep per duration) each time it is
// drawn; no animation loop runs, so a paused main looper stays idle.
package com.ethanhua.skeleton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class ViewSkeletonScreen implements SkeletonScreen {

    private final View mActualView;
    private final int mSkeletonResID;
    private final int mShimmerColor;
    private final int mShimmerDuration;
    private final int mShimmerAngle;
    private View mSkeletonView;

    private ViewSkeletonScreen(Builder builder) {
        mActualView = builder.mView;
        mSkeletonResID = builder.mSkeletonLayoutResID;
        mShimmerColor = builder.mShimmerColor;
        mShimmerDuration = builder.mShimmerDuration;
        mShimmerAngle = builder.mShimmerAngle;
    }

    @Override
    public void show() {
        ViewGroup parent = (ViewGroup) mActualView.getParent();
        if (parent == null || mSkeletonView != null) {
            return;
        }
        ShimmerFrame shimmer = new ShimmerFrame(mActualView.getContext(), mShimmerColor, mShimmerDuration, mShimmerAngle);
        LayoutInflater.from(mActualView.getContext()).inflate(mSkeletonResID, shimmer, true);
        int index = parent.indexOfChild(mActualView);
        parent.removeView(mActualView);
        shimmer.setId(mActualView.getId());
        parent.addView(shimmer, index, mActualView.getLayoutParams());
        mSkeletonView = shimmer;
    }

    @Override
    public void hide() {
        if (mSkeletonView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mSkeletonView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(mSkeletonView);
            parent.removeView(mSkeletonView);
            parent.addView(mActualView, index, mActualView.getLayoutParams());
        }
        mSkeletonView = null;
    }

    /**
     * Unlike the library's builder, this one has no shimmer on/off option, so the band is always
     * drawn over the skeleton.
     */
    public static class Builder {
        private final View mView;
        private int mSkeletonLayoutResID;
        private int mShimmerColor;
        private int mShimmerDuration = 1000;
        private int mShimmerAngle = 20;

        public Builder(View view) {
            mView = view;
            mShimmerColor = ContextCompat.getColor(view.getContext(), android.R.color.darker_gray);
        }

        public Builder load(int skeletonLayoutResID) {
            mSkeletonLayoutResID = skeletonLayoutResID;
            return this;
        }

        public Builder color(int shimmerColor) {
            mShimmerColor = ContextCompat.getColor(mView.getContext(), shimmerColor);
            return this;
        }

        public Builder duration(int shimmerDuration) {
            mShimmerDuration = shimmerDuration;
            return this;
        }

        public Builder angle(int shimmerAngle) {
            mShimmerAngle = shimmerAngle;
            return this;
        }

        public ViewSkeletonScreen show() {
            ViewSkeletonScreen skeletonScreen = new ViewSkeletonScreen(this);
            skeletonScreen.show();
            return skeletonScreen;
        }
    }

    private static class ShimmerFrame extends FrameLayout {
        private final Paint mPaint = new Paint();
        private final int mColor;
        private final int mDuration;
        private final int mAngle;

        ShimmerFrame(Context context, int color, int duration, int angle) {
            super(context);
            mColor = color;
            mDuration = Math.max(duration, 1);
            mAngle = angle;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                super.dispatchDraw(canvas);
                return;
            }
            // the band lights only what the skeleton draws, as a mask over its shapes
            int layer = canvas.saveLayer(0, 0, width, height, null);
            super.dispatchDraw(canvas);
            float band = width / 3f;
            float x = -band + (SystemClock.uptimeMillis() % mDuration) / (float) mDuration * (width + band);
            mPaint.setShader(new LinearGradient(x, 0, x + band, 0,
                    new int[] {Color.TRANSPARENT, mColor, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.rotate(mAngle, width / 2f, height / 2f);
            canvas.drawRect(-width, -height, 2 * width, 2 * height, mPaint);
            canvas.restoreToCount(layer);
        }
    }
}
