/*
 * Dialog fixed to the platform's translucent, title-less full-screen theme, so its content covers
 * the screen over a see-through window.
 */
package com.tellazo.cn.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A full-screen dialog without title or background, for the trimmer's spinner and progress views.
 */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }
}
