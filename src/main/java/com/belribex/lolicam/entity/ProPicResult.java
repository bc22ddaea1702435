package com.belribex.lolicam.entity;

/**
 * Answer of getProPic.php: the promo picture offered to users who are not pro, and its id.
 */
public class ProPicResult {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String image;
        private String picId;

        public String getImage() {
            return image;
        }

        public String getPicId() {
            return picId;
        }
    }
}
