package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Sticker list reply of getSticker.php and getDynamicSticker.php: {"data":{"list":[{"id","thumb","image","fileType"}]}}.
 */
public class StickerInfo {
    private StickerList data;

    public StickerList getData() {
        return data;
    }

    public static class StickerList {
        private List<Sticker> list;

        public List<Sticker> getList() {
            return list;
        }
    }

    public static class Sticker {
        private String id;
        private String thumb;
        private String image;
        private String fileType;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getThumb() {
            return thumb;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
    }
}
