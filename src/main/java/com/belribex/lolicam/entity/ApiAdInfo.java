package com.belribex.lolicam.entity;

/**
 * One ad of the server's ad answers (launch, banner, interstitial, setting cards). linkType: "1"
 * web page, "2" outside view, "3" download of linkId.
 */
public class ApiAdInfo {
    private String id;
    private String image;
    private String isStatAd;
    private String linkType;
    private String linkId;
    private String name;
    private String md5;
    private String description;
    private String color;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getIsStatAd() {
        return isStatAd;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }
}
