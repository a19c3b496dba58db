// Stands in for the picture selector's option builder (library not served): the options ImagePicker sets,
// handed to PictureSelectorActivity. Preview, crop, compression, camera and sizing options are not offered.
package com.picture.lib;

import android.content.Intent;

public class PictureSelectionModel {
    private final Intent intent;

    PictureSelectionModel(PictureSelector selector, int mimeType) {
        intent = new Intent(selector.activity, PictureSelectorActivity.class).putExtra("mimeType", mimeType);
    }

    public PictureSelectionModel theme(int themeStyleId) {
        intent.putExtra("theme", themeStyleId);
        return this;
    }

    public PictureSelectionModel minSelectNum(int min) {
        intent.putExtra("minSelectNum", min);
        return this;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        intent.putExtra("maxSelectNum", max);
        return this;
    }

    /** 1 single choice (a new tap replaces it), 2 multiple choice. */
    public PictureSelectionModel selectionMode(int mode) {
        intent.putExtra("selectionMode", mode);
        return this;
    }

    public PictureSelectionModel isGif(boolean gif) {
        intent.putExtra("isGif", gif);
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        return this;
    }

    public PictureSelectionModel previewVideo(boolean enable) {
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean enable) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean enable) {
        return this;
    }

    /**
     * Ignored in this stub, which never crops, whereas the library opens a crop screen after
     * picking when this is on.
     */
    public PictureSelectionModel enableCrop(boolean enable) {
        return this;
    }

    public PictureSelectionModel compress(boolean enable) {
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel previewEggs(boolean enable) {
        return this;
    }

    public Intent getIntent() {
        return intent;
    }
}
