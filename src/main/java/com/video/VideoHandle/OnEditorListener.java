/*
 * Callbacks for one EpEditor command; onCancel and onFinish have empty defaults, so implementers
 * may ignore cancellation.
 */
package com.video.VideoHandle;

/**
 * Result of one EpEditor run. progress is 0..1 of the given duration.
 * A cancelled run (EpEditor.a()) calls onCancel() and then onFinish(), instead of onSuccess/onFailure.
 */
public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);

    default void onCancel() {
    }

    default void onFinish() {
    }
}
