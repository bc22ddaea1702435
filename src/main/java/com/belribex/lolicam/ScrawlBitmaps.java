package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Brush images kept in assets/scrawl.
 */
public class ScrawlBitmaps {

    /**
     * Bitmap of assets/scrawl/name, or null for no name or an unreadable file.
     */
    public static Bitmap loadBackground(Context context, String name) {
        if (context == null || name == null || name.isEmpty()) {
            return null;
        }
        try (InputStream in = context.getAssets().open("scrawl/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
