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

    /** One sticker, of the same form as a store sticker. */
    public static class StickerSphotoBean extends StickerInfo.Sticker {
    }
}
