package com.xq.fasterdialog.util;

/**
 * 图片加载器
 */

public interface ImageLoader {

}
