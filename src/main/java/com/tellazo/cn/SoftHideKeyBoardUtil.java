/*
 * Resizes the activity's content view when the soft keyboard opens or closes. A global layout
 * listener compares the visible window bottom with the root view height and sets the content
 * height to match. State lives in the instance that the listener keeps alive, so attach needs no
 * reference kept by the caller.
 */
package com.tellazo.cn;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftHideKeyBoardUtil {
    // 侦测软键盘隐藏显示的Util类
    public static void attach(Activity context){
        new SoftHideKeyBoardUtil(context);
    }
    private int initialUsableHeight;
    private boolean firstLayout = true;
    private View contentView;
    private int lastUsableHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    private SoftHideKeyBoardUtil(Activity context){
        // If android.R.id.content has no child yet, no listener is registered and the helper does
        // nothing, so attach must run after the content view exists.
        FrameLayout content = (FrameLayout)context.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        if(contentView!=null)
        {
            // layout发生变化
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adjustContentHeight();
                        }
                    });

            // 沉浸式的顶层view(contentView)的LayoutParams对象！！！
            contentLayoutParams = (FrameLayout.LayoutParams)(contentView.getLayoutParams());
        }

    }

    // 自适应内容屏幕
    private void adjustContentHeight() {

        // 当前屏幕可使用的高度
        int usableHeightNow = computeUsableHeight();
        // 如果是第一次layout的话
        if (firstLayout) {
            // 记录起始高度
            initialUsableHeight = usableHeightNow;
            firstLayout = false;
        }
        // 与上一次可使用高度不一致的时候
        if (usableHeightNow != lastUsableHeight) {
            // 获取屏幕总高度
            int usableHeightSansKeyboard = contentView.getRootView().getHeight();

            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap of more than a quarter of the root height counts as the keyboard showing.
            // Example: root 2000 and visible bottom 1200 give 800 > 500, so the height becomes
            // 1200; bottom 1900 gives 100, restoring the first measured height.
            if (heightDifference > (usableHeightSansKeyboard/4)) {
                // keyboard probably just became visible
                contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                contentLayoutParams.height = initialUsableHeight;
            }
            contentView.requestLayout();
            lastUsableHeight = usableHeightNow;
        }
    }
    // 计算当前屏幕可使用高度
    private int computeUsableHeight() {
        Rect frame = new Rect();
        contentView.getWindowVisibleDisplayFrame(frame);

        // The visible frame's bottom rises when the keyboard covers the window, so it serves as
        // the usable height measured from the window top.
        return frame.bottom ;
    }
}
