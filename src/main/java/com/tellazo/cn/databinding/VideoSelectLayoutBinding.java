/*
 * Gives a typed handle to the video selection layout, with six child views held as final public
 * fields. The constructor fills each field once from views it receives.
 */
package com.tellazo.cn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class VideoSelectLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView nextStepButton;

  @NonNull
  public final RelativeLayout titleLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageView shootButton;

  /**
   * Parameter names follow the layout ids and field names differ: mBtnBack becomes backButton,
   * mTitlebarText becomes titleText, nextStep becomes nextStepButton, videoSelectRecyclerview
   * becomes recyclerView, and videoShoot becomes shootButton. Subclasses must pass the views in
   * this order.
   */
  protected VideoSelectLayoutBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView mBtnBack, TextView mTitlebarText, TextView nextStep,
      RelativeLayout titleLayout, RecyclerView videoSelectRecyclerview, ImageView videoShoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = mBtnBack;
    this.titleText = mTitlebarText;
    this.nextStepButton = nextStep;
    this.titleLayout = titleLayout;
    this.recyclerView = videoSelectRecyclerview;
    this.shootButton = videoShoot;
  }
}
