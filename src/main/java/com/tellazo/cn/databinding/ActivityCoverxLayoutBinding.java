/*
 * Gives a typed handle to a layout with one named child, a VideoCoverxView. The constructor stores
 * that child once in a final public field, which callers use in place of an id lookup.
 */
package com.tellazo.cn.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.video.android.widget.VideoCoverxView;

public abstract class ActivityCoverxLayoutBinding extends ViewDataBinding {
  @NonNull
  public final VideoCoverxView coverxView;

  protected ActivityCoverxLayoutBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, VideoCoverxView coverxView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coverxView = coverxView;
  }
}
