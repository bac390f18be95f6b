/*
 * Binds the app_bar_react layout, whose root CoordinatorLayout includes content_react, and its
 * only job is to pass the Bundle on to that included binding. A two-bit mask records the state:
 * bit 0 means the Bundle was set or changed as a whole, and bit 1 means invalidate all.
 * executeBindings forwards the Bundle when either bit is set, then executes the included binding.
 * Only whole-Bundle changes mark it dirty, because onChangeBundle ignores individual property ids.
 */
package com.zenvalin.magazine.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.BR;
import com.zenvalin.magazine.R;

public class AppBarReactBindingImpl extends AppBarReactBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // A 2-slot array: slot 0 is the root CoordinatorLayout and slot 1 the included
        // content_react binding.
        sIncludes = new ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0, 
            new String[] {"content_react"},
            new int[] {1},
            new int[] {R.layout.content_react});
        // There are no id-only views to map.
        sViewsWithIds = null;
    }
    @NonNull
    private final com.zenvalin.magazine.databinding.ContentReactBinding mboundView0;
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView01;

    public AppBarReactBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private AppBarReactBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field, the Bundle as id 0; no view fields are passed up.
        super(bindingComponent, root, 1
            );
        // The included binding sits in slot 1 and the root view in slot 0, so the field names do
        // not follow the slot order.
        this.mboundView0 = (com.zenvalin.magazine.databinding.ContentReactBinding) bindings[1];
        setContainedBinding(this.mboundView0);
        this.mboundView01 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView01.setTag(null);
        setRootTag(root);
        // Ensures the first pass forwards the Bundle even if it is still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 is within the 0x3 mask that executeBindings tests, so invalidation
                // forwards the Bundle.
                mDirtyFlags = 0x2L;
        }
        mboundView0.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if this mask is nonzero or the included binding has work left.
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
        // Any id but BR.bundle returns false.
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
        // Observes the new Bundle as local field 0, replacing the old registration.
        updateRegistration(0, Bundle);
        this.mBundle = Bundle;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of this binding that its bundle property changed.
        notifyPropertyChanged(BR.bundle);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same lifecycle owner.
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
        // Only BR._all marks this binding dirty; a single property change returns false, leaving
        // the included binding to react through its own observation.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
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
            // Taking and zeroing the mask under the lock keeps changes made during this pass for
            // the next one.
            mDirtyFlags = 0;
        }
        com.zenvalin.magazine.models.Bundle Bundle = mBundle;

        // Example: setBundle sets 0x1, 0x1 & 0x3 is nonzero, so the included binding receives the
        // Bundle, even a null one.
        if ((dirtyFlags & 0x3L) != 0) {

            this.mboundView0.setBundle(Bundle);
        }
        // Runs the included binding's pending updates after the Bundle is passed down.
        executeBindingsOn(mboundView0);
    }
    /**
     * All ones until the constructor's invalidateAll sets it to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bundle (all properties)
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
