/*
 * Builds the video selection handle from an inflated tree with a LinearLayout root and six
 * children that carry ids. mapBindings fills a seven-slot array from the id table, and the
 * constructor casts each slot into its field, tags the root and invalidates. A single dirty flag
 * is set by invalidateAll and cleared by executeBindings, because no variables or observable
 * fields are bound.
 */
package com.tellazo.cn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.tellazo.cn.R;

public class VideoSelectLayoutBindingImpl extends VideoSelectLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewIds;

    // views
    @NonNull
    private final LinearLayout rootLayout;

    private long dirtyFlags = -1L;

    static {
        includedLayouts = null;
        viewIds = new SparseIntArray();
        // Each value is the index into the bindings array. Slot 0 is kept for the root, so slots 1
        // to 6 plus the root give the size 7 passed to mapBindings.
        viewIds.put(R.id.title_layout, 1);
        viewIds.put(R.id.mBtnBack, 2);
        viewIds.put(R.id.mTitlebarText, 3);
        viewIds.put(R.id.video_shoot, 4);
        viewIds.put(R.id.video_select_recyclerview, 5);
        viewIds.put(R.id.next_step, 6);
    }

    public VideoSelectLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includedLayouts, viewIds));
    }
    private VideoSelectLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the superclass parameter order, not slot order: back button is slot
        // 2, title text slot 3, next step slot 6, title layout slot 1, list slot 5 and shoot
        // button slot 4. Moving an id to another slot means updating both places.
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            , (RelativeLayout) bindings[1]
            , (RecyclerView) bindings[5]
            , (ImageView) bindings[4]
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the marker tag that mapBindings read to find the root layout.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {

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
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
