package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Reply of getLocalTemplate.php: {"data":[{"templateId","image","zipurl"}]}.
 */
public class TemplateSphotoInfo {
    private List<TemplateSphoto> data;

    public List<TemplateSphoto> getData() {
        return data;
    }

    public static class TemplateSphoto {
        private String templateId;
        private String image;
        private String zipurl;

        public String getTemplateId() {
            return templateId;
        }

        public String getImage() {
            return image;
        }

        public String getZipurl() {
            return zipurl;
        }
    }
}
