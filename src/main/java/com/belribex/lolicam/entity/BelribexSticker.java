package com.belribex.lolicam.entity;

/**
 * A server ("realtime") sticker in the sticker strip: photoPath is the image URL.
 */
public class BelribexSticker extends BelribexPhoto {
    private String thumb;
    private String fileType;

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
