// Stand-in for Skeleton's com.ethanhua.skeleton.Skeleton (com.ethanhua:skeleton, not served).
package com.ethanhua.skeleton;

import android.view.View;

public class Skeleton {

    public static ViewSkeletonScreen.Builder bind(View view) {
        return new ViewSkeletonScreen.Builder(view);
    }
}
