/*
 * Concrete content_react binding that keeps the background of the slot-1 view equal to the
 * gradient drawable of one watched Bundle. Setting the Bundle, or any of its tracked properties
 * changing, only ORs a bit into mDirtyFlags and requests a rebind. executeBindings then swaps the
 * flags to 0 under the lock, reads the drawable once and applies it. Every bit, the invalidate-all
 * one included, takes this same path.
 */
package com.zenvalin.magazine.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.BR;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Bundle;

/**
 * Paints the shelf gradient of the Bundle behind the React view (slot 1). The gradient is rebuilt
 * from the top and bottom shelf colors, so a change of either one rebinds it.
 */
public class ContentReactBindingLargeImpl extends ContentReactBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the five views with ids are listed; the root (slot 0) and slot 1 are collected
        // through their binding tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.skeletonFrame, 2);
        sViewsWithIds.put(R.id.imageFrame, 3);
        sViewsWithIds.put(R.id.launchImage, 4);
        sViewsWithIds.put(R.id.reactFrame, 5);
        sViewsWithIds.put(R.id.issue_background, 6);
    }
    @NonNull
    private final LinearLayout mboundView1;

    public ContentReactBindingLargeImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots, indices 0 to 6, one for each view this binding keeps.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ContentReactBindingLargeImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot is declared, and setBundle uses it as slot 0 for the Bundle.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[2]
            );
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Removes the binding tags from both captured views; setRootTag then links this binding to
        // the root.
        this.shelfBackgroundView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 4 (0x10). Since 0x10 & 0x1f is non-zero, the next executeBindings
                // reapplies the background.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.bundle == variableId) {
            setBundle((Bundle) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBundle(@Nullable Bundle Bundle) {
        // Re-points the slot-0 listener from any previous Bundle to this one; passing null just
        // unregisters it.
        updateRegistration(0, Bundle);
        this.mBundle = Bundle;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.bundle);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeBundle((Bundle) object, fieldId);
        }
        return false;
    }
    /**
     * Translates a Bundle property id into its dirty bit and returns true, so the base class
     * requests a rebind. Unknown ids return false and leave the flags unchanged.
     */
    private boolean onChangeBundle(Bundle Bundle, int fieldId) {
        // 0 is the whole object, 34 the gradient, 15 and 38 the shelf colors it is made of.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.gradientDrawable) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.appShelfColorTop) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.appShelfColorBottom) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Bundle Bundle = mBundle;
        android.graphics.drawable.GradientDrawable BundleGradientDrawable = null;

        // 0x1f spans bits 0 to 4, so every flag re-reads the drawable. For example, a bottom-color
        // change sets 0x8, and 0x8 & 0x1f = 8, which is not 0.
        if ((dirtyFlags & 0x1fL) != 0) {

                // A null Bundle leaves the drawable null, so the slot-1 view ends up with no
                // background.
                if (Bundle != null) {
                    // read Bundle.gradientDrawable
                    BundleGradientDrawable = Bundle.getGradientDrawable();
                }
        }
        if ((dirtyFlags & 0x1fL) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView1, BundleGradientDrawable);
        }
    }
    /**
     * invalidateAll in the constructor swaps this all-ones start value for 0x10.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bundle (all properties)
        flag 1 (0x2L): bundle.gradientDrawable
        flag 2 (0x4L): bundle.appShelfColorTop
        flag 3 (0x8L): bundle.appShelfColorBottom
        flag 4 (0x10L): invalidate all
    flag mapping end*/
}
