// Stands in for the picture selector's entry point (library not served): starts a selection or sets the preview theme.
package com.picture.lib;

import android.app.Activity;

public final class PictureSelector {
    /** Theme of the preview screens, set by themeStyle. */
    static int themeStyleId;

    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    public void themeStyle(int themeStyleId) {
        PictureSelector.themeStyleId = themeStyleId;
    }
}
