/*
 * Callbacks for a video trim: status code, progress, resulting Uri or error message.
 */
package com.video.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStatus(int status);

    void onTrimProgress(int progress);

    void onResultReady(Uri v);

    void onError(String message);

}
