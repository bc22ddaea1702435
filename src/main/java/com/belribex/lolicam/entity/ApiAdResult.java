package com.belribex.lolicam.entity;

import java.util.List;

/**
 * Answer of the ad endpoints: data.type "1" carries the app's own ad, "2" asks for the
 * third-party ad, anything else means no ad.
 */
public class ApiAdResult {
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
        private String type;
        private ApiAdInfo launch;
        private ApiAdInfo banner;
        private ApiAdInfo interstitial;
        private List<ApiAdInfo> setting;

        public String getType() {
            return type;
        }

        public ApiAdInfo getLaunch() {
            return launch;
        }

        public ApiAdInfo getBanner() {
            return banner;
        }

        public ApiAdInfo getInterstitial() {
            return interstitial;
        }

        /**
         * The settings screen's ad cards.
         */
        public List<ApiAdInfo> getSetting() {
            return setting;
        }
    }
}
