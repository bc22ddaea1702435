/*
 * Loads filter definitions and their images from the app's assets. loadFilters parses the list
 * file with Gson, and load turns one FilterInfo into a FilterData by building each image's path
 * with imagePath and decoding it with loadImage. The class is stateless and nothing here throws:
 * failures are logged and come back as an empty list or a null bitmap, so callers must allow for
 * both.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the filter assets: the list file (a JSON array of FilterInfo) and the images each filter
 * names, stored as assetDir/FileUtils.hashName(name) + ".wf" (plain PNG).
 */
public final class FilterLoader {
    private static final String TAG = "FilterLoader";

    private FilterLoader() {
    }

    /**
     * Any exception, such as a missing asset or malformed JSON, yields an empty mutable list;
     * Gson's null result for an empty file is also turned into an empty list.
     */
    public static List<FilterInfo> loadFilters(Context context, String assetDir, String listFile) {
        InputStreamReader reader = null;
        try {
            // The path is assetDir joined to listFile with "/", and the bytes are decoded as
            // UTF-8.
            reader = new InputStreamReader(context.getAssets().open(assetDir + "/" + listFile), "UTF-8");
            List<FilterInfo> filters = new Gson().fromJson(reader, new TypeToken<List<FilterInfo>>() {
            }.getType());
            return filters != null ? filters : new ArrayList<FilterInfo>();
        } catch (Exception e) {
            Log.e(TAG, "Fail to read " + listFile, e);
            return new ArrayList<>();
        } finally {
            // A failed close is ignored because the list has already been parsed or the error
            // already logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Loads the filter's images with its default intensities.
     */
    public static FilterData load(Context context, String assetDir, FilterInfo info) {
        FilterData data = new FilterData();
        data.setName(info.getName());
        // Each image is loaded only when its name is non-empty, and its intensity is copied only
        // then, so an absent image leaves both FilterData fields at their defaults.
        if (!TextUtils.isEmpty(info.getLutImage())) {
            // loadImage can return null, which is stored as it is, so FilterData may hold a null
            // LUT even when a name was given.
            data.setLutImage(loadImage(context, imagePath(assetDir, info.getLutImage())));
            data.setLutIntensity(info.getLutIntensity());
        }
        if (!TextUtils.isEmpty(info.getBlendImage())) {
            data.setBlendImage(loadImage(context, imagePath(assetDir, info.getBlendImage())));
            data.setBlendIntensity(info.getBlendIntensity());
        }
        return data;
    }

    public static String imagePath(String assetDir, String imageName) {
        // For example, imagePath("filters", "a.png") gives "filters/", then the MD5 of "a.png"
        // from FileUtils.hashName, then ".wf".
        return assetDir + "/" + FileUtils.hashName(imageName) + ".wf";
    }

    /**
     * Decodes an image asset; null when missing.
     */
    public static Bitmap loadImage(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes at the stored pixel size, with no scaling for screen density.
            options.inScaled = false;
            // decodeStream also returns null, without an exception, when the data cannot be
            // decoded.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "Fail to read " + assetPath, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
