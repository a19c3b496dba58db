/*
 * Gives a typed handle to a layout with one named child, a VideoCoverView. The constructor stores
 * that child once in a final public field, so callers use the field instead of looking the view up
 * by id.
 */
package com.tellazo.cn.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.video.android.widget.VideoCoverView;

public abstract class ActivityCoverLayoutBinding extends ViewDataBinding {
  @NonNull
  public final VideoCoverView coverView;

  protected ActivityCoverLayoutBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, VideoCoverView coverView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coverView = coverView;
  }
}
