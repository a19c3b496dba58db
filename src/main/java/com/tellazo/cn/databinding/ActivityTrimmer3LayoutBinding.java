/*
 * Gives a typed handle to a layout holding one VideoTrimmerView. The constructor sets the final
 * public field once, and callers then use that field instead of an id lookup.
 */
package com.tellazo.cn.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.video.android.widget.VideoTrimmerView;

public abstract class ActivityTrimmer3LayoutBinding extends ViewDataBinding {
  @NonNull
  public final VideoTrimmerView trimmerView;

  protected ActivityTrimmer3LayoutBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, VideoTrimmerView trimmerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.trimmerView = trimmerView;
  }
}
