package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Template list reply of getStickerTemplate.php:
 * {"data":{"list":[{"id","image","zipurl","scale","uNickname","userIndexPage"}]}}.
 */
public class TemplateInfo {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<Template> list;

        public List<Template> getList() {
            return list;
        }
    }

    public static class Template {
        private String id;
        /** Preview image URL. */
        private String image;
        private String zipurl;
        /** Width / height of the preview image. */
        private float scale;
        private String uNickname;
        private String userIndexPage;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getZipurl() {
            return zipurl;
        }

        public void setZipurl(String zipurl) {
            this.zipurl = zipurl;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public String getUNickname() {
            return uNickname;
        }

        public void setUNickname(String uNickname) {
            this.uNickname = uNickname;
        }

        public String getUserIndexPage() {
            return userIndexPage;
        }

        public void setUserIndexPage(String userIndexPage) {
            this.userIndexPage = userIndexPage;
        }
    }
}
