package com.belribex.lolicam;

/**
 * Stand-in for the Umeng share SDK's web-link media (not on Maven Central): a link with title,
 * description and thumbnail.
 */
public class ShareWebMedia {
    public final String url;
    public String title;
    public String description;
    public ThumbImage thumb;

    public ShareWebMedia(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(ThumbImage thumb) {
        this.thumb = thumb;
    }
}
