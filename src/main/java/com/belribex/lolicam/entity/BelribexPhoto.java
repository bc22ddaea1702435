package com.belribex.lolicam.entity;

import com.belribex.lolicam.StickerView;

/**
 * A sticker entry: a sticker strip item (photoPath is an asset path, a file or an image URL) or a
 * template sticker placed on the editor canvas (then stickerView is its view).
 */
public class BelribexPhoto {
    private String photoId;
    private String photoName;
    private String photoPath;
    private transient StickerView stickerView;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public StickerView getStickerView() {
        return stickerView;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }
}
