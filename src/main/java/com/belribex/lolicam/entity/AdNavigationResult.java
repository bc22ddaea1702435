/*
 * Models the home navigation answer as plain getters over private fields: a status code and
 * message, plus a data part that holds four lists. Gallery items and banners share NavigationItem,
 * which gives the picture, the jumpType and jumpContent of a tap, and an optional template or
 * sticker record. The two ad lists reuse ApiAdInfo and add sortIndex, the position at which each
 * ad joins its list.
 */
package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Answer of getHome.php: the gallery list and the banners, each with the ads to merge in by
 * sortIndex. jumpType: "1" download, "2" web page, "3" outside view, "4" template, "5" sticker.
 */
public class AdNavigationResult {
    /**
     * code is text, not a number, so it is compared as a string.
     */
    private String code;
    private String msg;
    /**
     * Like every reference field here, it stays null when the answer does not fill it.
     */
    private AdNavigationData data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public AdNavigationData getData() {
        return data;
    }

    public static class AdNavigationData {
        private List<AdNavigationGalleryInfo> gallery;
        private List<NavigationGalleryAdInfo> galleryAd;
        private List<AdNavigationBannerInfo> banner;
        private List<NavigationBannerAdInfo> bannerAd;

        public List<AdNavigationGalleryInfo> getGallery() {
            return gallery;
        }

        public List<NavigationGalleryAdInfo> getGalleryAd() {
            return galleryAd;
        }

        public List<AdNavigationBannerInfo> getBanner() {
            return banner;
        }

        public List<NavigationBannerAdInfo> getBannerAd() {
            return bannerAd;
        }

        /** What a gallery item and a banner share: its picture and where a tap leads. */
        public static class NavigationItem {
            private String name;
            private String image;
            private String jumpType;
            private String jumpContent;
            private String md5;
            private TemplateBean template;
            private StickerBean sticker;

            public String getName() {
                return name;
            }

            public String getImage() {
                return image;
            }

            public String getJumpType() {
                return jumpType;
            }

            public String getJumpContent() {
                return jumpContent;
            }

            public String getMd5() {
                return md5;
            }

            public TemplateBean getTemplate() {
                return template;
            }

            public StickerBean getSticker() {
                return sticker;
            }
        }

        public static class AdNavigationGalleryInfo extends NavigationItem {
            private String galleryId;

            public String getGalleryId() {
                return galleryId;
            }
        }

        /** A gallery ad: an ad of the server's ad answers with its place in the list. */
        public static class NavigationGalleryAdInfo extends ApiAdInfo {
            /**
             * An int, so it stays 0 when never set.
             */
            private int sortIndex;

            public int getSortIndex() {
                return sortIndex;
            }
        }

        public static class AdNavigationBannerInfo extends NavigationItem {
            private String bannerId;

            public String getBannerId() {
                return bannerId;
            }
        }

        /** A banner ad, of the same form as a gallery ad. */
        public static class NavigationBannerAdInfo extends NavigationGalleryAdInfo {
        }

        public static class TemplateBean {
            /**
             * free is a string, not a boolean flag.
             */
            private String free;
            private String templateId;
            private String zipurl;

            public String getFree() {
                return free;
            }

            public String getTemplateId() {
                return templateId;
            }

            public String getZipurl() {
                return zipurl;
            }
        }

        public static class StickerBean {
            /**
             * Also a string, like the template's free.
             */
            private String free;
            private String image;
            private String fileType;

            public String getFree() {
                return free;
            }

            public String getImage() {
                return image;
            }

            public String getFileType() {
                return fileType;
            }
        }
    }
}
