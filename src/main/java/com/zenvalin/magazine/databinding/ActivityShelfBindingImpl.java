/*
 * Binds the activity_shelf layout to a Bundle. Three colour values from the Bundle set the account
 * button's text colour, the profile image tint and the navigation drawer background, and the
 * Bundle itself is handed to the included app_bar_react binding. Changes are recorded as bits in
 * mDirtyFlags: setBundle, invalidateAll and the property callbacks routed through onFieldChange
 * set bits and request a rebind. executeBindings later takes the mask, clears it, and applies only
 * the updates whose bits are set, then runs the included binding's pending work. Every access to
 * the mask happens under synchronized(this).
 */
package com.zenvalin.magazine.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.BR;
import com.zenvalin.magazine.R;

public class ActivityShelfBindingImpl extends ActivityShelfBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The root (index 0) includes app_bar_react, whose binding lands in slot 4 of the 10-slot
        // bindings array.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(0, 
            new String[] {"app_bar_react"},
            new int[] {4},
            new int[] {R.layout.app_bar_react});
        // Views with ids but no expressions get slots 5 to 9, so they still appear as fields;
        // slots 0 to 3 are the tagged root, drawer, image and button.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recyler_view_side_menu, 5);
        sViewsWithIds.put(R.id.layout_container_account, 6);
        sViewsWithIds.put(R.id.button_account, 7);
        sViewsWithIds.put(R.id.layout_image, 8);
        sViewsWithIds.put(R.id.layout_account, 9);
    }
    @NonNull
    private final com.zenvalin.magazine.databinding.AppBarReactBinding mboundView0;

    public ActivityShelfBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and fills a 10-element array that the private
        // constructor unpacks by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityShelfBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields: only the Bundle, as field id 0.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[7]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[8]
            , (com.google.android.material.navigation.NavigationView) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            );
        // Tags used to find these views during mapping are cleared once the views are captured.
        this.bAccount.setTag(null);
        this.drawerLayout.setTag(null);
        this.imageProfile.setTag(null);
        this.mboundView0 = (com.zenvalin.magazine.databinding.AppBarReactBinding) bindings[4];
        // Links the included binding to this one so its rebinds run inside this binding's pass.
        setContainedBinding(this.mboundView0);
        this.navigationDrawerContainer.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings applies every view value.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the mask with bit 4 only; every test in executeBindings (0x1f, 0x15,
                // 0x19, 0x13, 0x11) includes 0x10, so all updates run.
                mDirtyFlags = 0x10L;
        }
        mboundView0.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if any local bit is set or the included binding still has pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mboundView0.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.bundle is accepted; any other id returns false, telling the caller this layout
        // has no such variable.
        if (BR.bundle == variableId) {
            setBundle((com.zenvalin.magazine.models.Bundle) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBundle(@Nullable com.zenvalin.magazine.models.Bundle Bundle) {
        // Moves the local-field-0 listener to the new Bundle, so its later property changes arrive
        // at onFieldChange.
        updateRegistration(0, Bundle);
        this.mBundle = Bundle;
        synchronized(this) {
            // Bit 0 appears in every mask in executeBindings, so a new Bundle refreshes all three
            // colours and the included binding.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.bundle);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding receives the same lifecycle owner so its observations follow the
        // same lifecycle.
        mboundView0.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeBundle((com.zenvalin.magazine.models.Bundle) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBundle(com.zenvalin.magazine.models.Bundle Bundle, int fieldId) {
        // BR._all maps to bit 0, background to 0x2, icon to 0x4 and text to 0x8; true requests a
        // rebind, and unknown property ids return false without marking anything.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.appSideBarBackgroundColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.appSideBarIconColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.appSideBarTextColor) {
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
            // The mask is swapped to zero under the lock, so changes arriving during this pass set
            // fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.zenvalin.magazine.models.Bundle Bundle = mBundle;
        int BundleAppSideBarTextColor = 0;
        int BundleAppSideBarIconColor = 0;
        // With a null Bundle the colours stay 0, a fully transparent colour int, and that is what
        // gets applied.
        int BundleAppSideBarBackgroundColor = 0;

        if ((dirtyFlags & 0x1fL) != 0) {

                // Example: only the icon colour changed, so dirtyFlags is 0x4. Then 0x4 & 0x15 is
                // nonzero and the icon colour is read, while 0x4 & 0x19, 0x4 & 0x13 and 0x4 & 0x11
                // are all 0, so text, background and the included binding are skipped.
                if ((dirtyFlags & 0x15L) != 0) {
                    if (Bundle != null) {
                        // read Bundle.appSideBarIconColor
                        BundleAppSideBarIconColor = Bundle.getAppSideBarIconColor();
                    }
                }
                if ((dirtyFlags & 0x19L) != 0) {
                    if (Bundle != null) {
                        // read Bundle.appSideBarTextColor
                        BundleAppSideBarTextColor = Bundle.getAppSideBarTextColor();
                    }
                }
                if ((dirtyFlags & 0x13L) != 0) {
                    if (Bundle != null) {
                        // read Bundle.appSideBarBackgroundColor
                        BundleAppSideBarBackgroundColor = Bundle.getAppSideBarBackgroundColor();
                    }
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.bAccount.setTextColor(BundleAppSideBarTextColor);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            // setImageTintList exists only from API 21, so on older builds the icon colour is not
            // applied.
            if (getBuildSdkInt() >= 21) {

                this.imageProfile.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(BundleAppSideBarIconColor));
            }
        }
        if ((dirtyFlags & 0x11L) != 0) {

            // Runs only for bit 0 or bit 4, so a single colour change does not re-pass the Bundle
            // here.
            this.mboundView0.setBundle(Bundle);
        }
        if ((dirtyFlags & 0x13L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.navigationDrawerContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(BundleAppSideBarBackgroundColor));
        }
        // Flushes the included binding's pending work after this binding's own view updates.
        executeBindingsOn(mboundView0);
    }
    /**
     * Starts with all bits set, though the constructor's invalidateAll call then replaces this
     * with 0x10.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bundle (all properties)
        flag 1 (0x2L): bundle.appSideBarBackgroundColor
        flag 2 (0x4L): bundle.appSideBarIconColor
        flag 3 (0x8L): bundle.appSideBarTextColor
        flag 4 (0x10L): invalidate all
    flag mapping end*/
}
