package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Reply of getLocalSticker.php: {"data":[{"id","thumb","image","fileType"}]}.
 */
public class StickerSphotoInfo {
    private List<StickerSphotoBean> data;

    public List<StickerSphotoBean> getData() {
        return data;
    }

    public static class StickerSphotoBean {
        private String id;
        private String thumb;
        private String image;
        private String fileType;

        public String getId() {
            return id;
        }

        public String getThumb() {
            return thumb;
        }

        public String getImage() {
            return image;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
