// Stands in for the picture selector's LocalMedia (library not served): one picked or previewed item.
package com.picture.lib.entity;

import java.io.Serializable;

/**
 * Serializable in this stub; the library's LocalMedia is Parcelable.
 */
public class LocalMedia implements Serializable {
    private String path;
    private String pictureType;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = pictureType;
    }
}
