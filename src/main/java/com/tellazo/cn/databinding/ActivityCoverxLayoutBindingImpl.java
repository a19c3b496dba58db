/*
 * Binds a layout made of a LinearLayout root and one VideoCoverxView child to the base handle. The
 * public constructor maps the inflated tree and passes the slots to the private one, which casts
 * them, tags the root and marks the binding dirty. A later rebind pass clears the single flag.
 */
package com.tellazo.cn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.video.android.widget.VideoCoverxView;
import com.tellazo.cn.R;

public class ActivityCoverxLayoutBindingImpl extends ActivityCoverxLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewIds;

    // views
    @NonNull
    private final LinearLayout rootLayout;

    /**
     * Holds -1 only until the constructor's invalidateAll writes 0x1; any nonzero value means a
     * rebind is pending.
     */
    private long dirtyFlags = -1L;

    static {
        includedLayouts = null;
        viewIds = new SparseIntArray();
        // The view with id coverx_view goes to slot 1, which the private constructor casts to
        // VideoCoverxView.
        viewIds.put(R.id.coverx_view, 1);
    }

    public ActivityCoverxLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of 2 is slot 0 for the root plus the one mapped child.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, includedLayouts, viewIds));
    }
    private ActivityCoverxLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (VideoCoverxView) bindings[1]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // Drops the marker tag mapBindings used to locate the root layout.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {

        // Writing 0x1 under the lock and then calling requestRebind schedules executeBindings, and
        // hasPendingBindings stays true until that pass clears the flag.
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {

        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying the flags and setting the field to 0 inside one lock means that after this pass
        // hasPendingBindings returns false until the next invalidateAll.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
