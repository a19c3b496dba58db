/*
 * Callbacks for a cover-image job: the cover's path, then completion.
 */
package com.video.android.interfaces;

public interface CoverVideoListener {
    void onCoverReady(String coverPath);

    void onFinish();
}
