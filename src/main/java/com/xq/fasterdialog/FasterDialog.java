/*
 * Stores the Application and an optional ImageLoader in static fields for the dialog library; the
 * one-argument init, as called at app startup, leaves the loader null.
 */
package com.xq.fasterdialog;

import android.app.Application;

import com.xq.fasterdialog.util.ImageLoader;

public class FasterDialog {

    private static Application application;
    private static ImageLoader imageLoader;


    /**
     * 初始化#FasterDialog
     *
     * @param application 上下文
     */
    public static void init(Application application) {
        init(application, null);
    }

    /**
     * 初始化
     *
     * @param application 上下文
     * @param imageLoader 图片加载器
     */
    public static void init(Application application, ImageLoader imageLoader) {
        FasterDialog.application = application;
        FasterDialog.imageLoader = imageLoader;
    }


}
