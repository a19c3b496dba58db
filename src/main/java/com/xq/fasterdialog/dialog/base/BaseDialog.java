/*
 * Wraps an Android Dialog that is built on the first show2 and forwards its onCreate, onStart and
 * onStop to onCreate2, onStart2 and onStop2. Subclasses fill in the protected fields before
 * showing. onCreate2 applies them and fans the platform's single show, dismiss and cancel
 * callbacks out to listener lists. onStart2 sizes and positions the window on every show, either
 * beside anchorView or by gravity and offsets. A positive timeout starts a CountDownTimer that
 * reports progress through onProgress and dismisses the dialog when it runs out.
 */
package com.xq.fasterdialog.dialog.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.xq.fasterdialog.R;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the concrete subclass, so adders such as addOnDismissListener return it for chaining.
 */
public abstract class BaseDialog<T extends BaseDialog> implements DialogInterface {

    /**
     * Replaced by each startTimer and cancelled by dismiss before the dialog closes.
     */
    protected CountDownTimer autoDismissTimer;
    // 计时器总刻度, 每次回调间隔 = timeout / tickDivisor
    protected static int tickDivisor = 60 * 60;
    protected List<OnDialogDismissListener> dismissListeners;
    protected List<OnDialogShowListener> showListeners;
    protected List<OnDialogCancelListener> cancelListeners;

    public static int styleBase = R.style.BaseDialog;
    public static int styleTranslucent = R.style.TranslucentDialog;
    public static int styleAlert = R.style.AlertDialog;

    public static int animAlpha = R.style.Animat_Alpha;
    public static int animBottom = R.style.Animat_Bottom;
    public static int animTop = R.style.Animat_Top;
    public static int animLeft = R.style.Animat_Left;
    public static int animRight = R.style.Animat_Right;

    /**
     * Written straight into the window's alpha in onCreate2; like the other fields here it is 0
     * until set, and an alpha of 0 makes the window fully transparent.
     */
    protected float alpha;
    protected View anchorView;
    /**
     * With anchorView set, picks which side of the anchor the window goes to; without it, becomes
     * the window's own gravity, and offsetX/offsetY are relative to it.
     */
    protected int gravity;
    protected int offsetX;
    protected int offsetY;
    protected int animationStyle;
    protected int themeResId;
    protected int layoutRes;
    protected View contentView;
    /**
     * A max of 0 or less disables the limit; see applySize.
     */
    protected int defaultWidth, maxWidth;
    protected int defaultHeight, maxHeight;

    /**
     * 持续时间 ms, 若 > 0 则到时自动关闭
     */
    protected int timeout;
    protected boolean cancelable;
    protected boolean cancelOnTouchOutside;

    private Dialog dialog;
    private Context context;
    /**
     * Set in onCreate2, so show2 builds the Dialog only once and later shows reuse it.
     */
    private boolean created;

    /**
     * The context must be an Activity, since show2 and dismiss cast it.
     */
    public BaseDialog(Context context) {
        this.context = context;
        dismissListeners = new ArrayList<>();
        showListeners = new ArrayList<>();
        cancelListeners = new ArrayList<>();
    }

    public void onCreate2(Bundle savedInstanceState) {
        created = true;
        // A contentView set before showing is used as is; otherwise layoutRes is inflated.
        if (contentView == null) {
            contentView = getDialog().getLayoutInflater().inflate(layoutRes, null);
        }
        getDialog().getWindow().setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getDialog().getWindow().setWindowAnimations(animationStyle);
        getDialog().getWindow().getAttributes().alpha = alpha;
        getDialog().setCancelable(cancelable);
        getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);

        // A Dialog keeps one listener of each kind, so these three relay each event to every
        // registered listener in the order added.
        getDialog().setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                for (OnDialogShowListener listener : showListeners) {
                    listener.onShow2(BaseDialog.this);
                }
            }
        });
        getDialog().setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (OnDialogDismissListener listener : dismissListeners) {
                    listener.onDismiss2(BaseDialog.this);
                }
            }
        });
        getDialog().setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (OnDialogCancelListener listener : cancelListeners) {
                    listener.onCancel2(BaseDialog.this);
                }
            }
        });
    }

    /**
     * Runs on each show, so size and position are recomputed every time.
     */
    public void onStart2() {
        applySize();
        applyPosition();
    }

    public void onStop2() {

    }

    protected static class ScreenUtils {
        //获取状态栏高度
        public static int getStatusBarHeight() {
            Resources res = Resources.getSystem();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            return res.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Measures the content at its natural size; a positive max caps it, otherwise the default is
     * used. Example: maxHeight 800 with content measuring 1000 gives height 800, while content
     * measuring 600 gives defaultHeight.
     */
    protected void applySize() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (maxHeight > 0 && contentView.getMeasuredHeight() > maxHeight) {
            lp.height = maxHeight;
        } else {
            lp.height = defaultHeight;
        }
        if (maxWidth > 0 && contentView.getMeasuredWidth() > maxWidth) {
            lp.width = maxWidth;
        } else {
            lp.width = defaultWidth;
        }
    }

    protected void applyPosition() {
        Window window = getDialog().getWindow();
        // Example for BOTTOM: an anchor at screen x 100 and 200 wide, with content 120 wide, gives
        // x = 100 + (200 - 120) / 2 = 140, centred under the anchor, and y is the anchor's bottom
        // edge. A gravity matching no branch leaves the window at the anchor's top-left.
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            location[1] -= ScreenUtils.getStatusBarHeight();
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                location[0] += anchorView.getMeasuredWidth();
                location[1] += anchorView.getMeasuredHeight();
            } else if (gravity == Gravity.BOTTOM) {
                location[0] += (anchorView.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
                location[1] += anchorView.getMeasuredHeight();
            } else if (gravity == Gravity.TOP) {
                location[0] += (anchorView.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
                location[1] -= contentView.getMeasuredHeight();
            } else if (gravity == Gravity.LEFT) {
                location[0] -= contentView.getMeasuredWidth();
                location[1] += (anchorView.getMeasuredHeight() - contentView.getMeasuredHeight()) / 2;
            } else if (gravity == Gravity.RIGHT) {
                location[0] += anchorView.getMeasuredWidth();
                location[1] += (anchorView.getMeasuredHeight() - contentView.getMeasuredHeight()) / 2;
            }
            // TOP|START gravity makes lp.x and lp.y offsets from the top-left corner, so the
            // computed location is used directly.
            window.setGravity(Gravity.TOP | Gravity.START);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = location[0];
            lp.y = location[1];
        } else {
            window.setGravity(gravity);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = offsetX;
            lp.y = offsetY;
        }
    }


    public void show2() {
        // Nothing happens while the hosting activity is finishing.
        if (!((Activity) getContext()).isFinishing()) {
            if (!created) {
                dialog = new Dialog(getContext(), themeResId) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        BaseDialog.this.onCreate2(savedInstanceState);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        BaseDialog.this.onStart2();
                    }

                    @Override
                    protected void onStop() {
                        super.onStop();
                        BaseDialog.this.onStop2();
                    }
                };
            }

            // show runs onCreate on the first call and onStart each time, so the window is built
            // and sized before the timer starts.
            getDialog().show();

            if (timeout > 0) {
                startTimer();
            }
        }
    }

    @Override
    public void cancel() {
        getDialog().cancel();
    }

    @Override
    public void dismiss() {
        // The timer is cancelled first so its onFinish cannot call dismiss again later.
        if (!((Activity) getContext()).isFinishing()) {
            if (timeout > 0 && autoDismissTimer != null) {
                autoDismissTimer.cancel();
            }
            getDialog().dismiss();
        }
    }

    //======================= 进度计时器启动 ===========================
    protected void startTimer() {

        // A show while the timer runs starts it again instead of stacking a second one.
        if (autoDismissTimer != null) {
            autoDismissTimer.cancel();
        }
        // Integer division: a 7200 ms timeout gives a 2 ms interval; under 3600 ms it ticks every 1 ms.
        final long interval = Math.max(1, timeout / tickDivisor);

        autoDismissTimer = new CountDownTimer(timeout, interval) {
            @Override
            public void onFinish() {
                // Goes through dismiss, so the finishing-activity check also applies to the
                // timeout.
                BaseDialog.this.dismiss();
            }

            @Override
            public void onTick(long millisUntilFinished) {

                // Example: a timeout of 7200 with 5400 ms left gives (7200 - 5400) / 7200 = 0.25.
                float progress = (timeout - millisUntilFinished) / (float) timeout;

                BaseDialog.this.onProgress(progress);

            }
        }.start();
    }

    /**
     * 计时事件调用
     *
     * @param progress 进度 [0f, 1f],
     */
    protected void onProgress(float progress) {


    }

    //======================== 添加关闭回调 ===========================

    /**
     * 添加关闭回调
     *
     * @param listener 关闭回调
     * @return 构造器
     */
    @SuppressWarnings("unchecked")
    public T addOnDismissListener(@Nullable OnDialogDismissListener listener) {
        // The list is read when the dismiss event fires, so listeners added after the dialog is
        // shown are still called.
        dismissListeners.add(listener);
        return (T) this;
    }

    /**
     * These callbacks receive this wrapper rather than the platform DialogInterface.
     */
    public interface OnDialogShowListener {
        public void onShow2(BaseDialog dialog);
    }

    public interface OnDialogDismissListener {

        public void onDismiss2(BaseDialog dialog);
    }

    public interface OnDialogCancelListener {

        public void onCancel2(BaseDialog dialog);
    }

    /**
     * Null until the first show2.
     */
    protected Dialog getDialog() {
        return dialog;
    }

    protected Context getContext() {
        return context;
    }




}
