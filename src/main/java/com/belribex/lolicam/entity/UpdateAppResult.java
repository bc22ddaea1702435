package com.belribex.lolicam.entity;

/**
 * Answer of cameraSeries/update.php: code "1" with the newest version, or no update.
 */
public class UpdateAppResult {
    private String code;
    private String msg;
    private UpdateData data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public UpdateData getData() {
        return data;
    }

    public static class UpdateData {
        private String version;
        private String size;
        private String md5;
        private String description;
        private String url;
        private String forceUpdate;

        public String getVersion() {
            return version;
        }

        public String getSize() {
            return size;
        }

        public String getMd5() {
            return md5;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public String getForceUpdate() {
            return forceUpdate;
        }
    }
}
