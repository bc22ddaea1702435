package com.belribex.lolicam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.belribex.lolicam.entity.BelribexMuban;
import com.belribex.lolicam.entity.BelribexPhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sticker and template files and the broadcasts that hand them to the editor
 * (CutpasteEditFragment.ActionReceiver). Local stickers are the images under assets/sticker/, local
 * templates the folders under assets/template/ (meta.json, thumb.png and the template's files);
 * both are addressed by their asset-relative path. Downloads are kept under the cache dir.
 */
public final class StickerUtils {
    static final String ACTION = "cutpaststicker.android.USER_ACTION";
    static final String STICKER_ASSETS = "sticker";
    static final String TEMPLATE_ASSETS = "template";
    static final String TEMPLATE_THUMB = "thumb.png";

    /**
     * Working dir of the editor's prepared sticker images; the editor deletes it when it closes.
     */
    public static String sFile = LoliCamApplication.instance.getCacheDir().getAbsolutePath() + "/sticker";

    private StickerUtils() {
    }

    /**
     * The local stickers, one BelribexPhoto per image in assets/sticker/, by name.
     */
    public static List listPhotoStickers(Context context) {
        List<BelribexPhoto> stickers = new ArrayList<>();
        for (String name : listAssets(context, STICKER_ASSETS)) {
            BelribexPhoto photo = new BelribexPhoto();
            photo.setPhotoName(name);
            photo.setPhotoPath(STICKER_ASSETS + "/" + name);
            stickers.add(photo);
        }
        return stickers;
    }

    /**
     * The local templates, one BelribexMuban per folder in assets/template/ that holds a meta.json.
     */
    public static List<BelribexMuban> listTemplates(Context context) {
        List<BelribexMuban> templates = new ArrayList<>();
        for (String name : listAssets(context, TEMPLATE_ASSETS)) {
            String folder = TEMPLATE_ASSETS + "/" + name;
            if (!listAssets(context, folder).contains("meta.json")) {
                continue;
            }
            BelribexMuban muban = new BelribexMuban();
            muban.setZipFolder(folder);
            muban.setPhotoPath(folder + "/" + TEMPLATE_THUMB);
            templates.add(muban);
        }
        return templates;
    }

    /**
     * Names of the files and folders directly in an asset folder, sorted. Some asset managers list
     * nested files as "folder/file"; those count as their folder.
     */
    private static List<String> listAssets(Context context, String dir) {
        Set<String> names = new TreeSet<>();
        try {
            String[] list = context.getAssets().list(dir);
            if (list != null) {
                for (String name : list) {
                    int slash = name.indexOf('/');
                    names.add(slash < 0 ? name : name.substring(0, slash));
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<>(names);
    }

    /**
     * Adds a local sticker (asset path or file) to the photo.
     */
    public static void broadcastStickerPath(Context context, String path) {
        Intent intent = newIntent(context);
        intent.putExtra("stickerPath", path);
        context.sendBroadcast(intent);
    }

    /**
     * Adds a server sticker to the photo; the editor downloads it unless it is cached.
     */
    public static void addSticker(Context context, String id, String url, String fileType) {
        Intent intent = newIntent(context);
        intent.putExtra("stickerId", id);
        intent.putExtra("stickerUrl", url);
        intent.putExtra("stickerFileType", fileType);
        context.sendBroadcast(intent);
    }

    /**
     * Applies the template zip at zipUrl; the editor clears the template strip's selection.
     */
    public static void broadcastTemplate(Context context, String zipUrl, String id) {
        sendTemplate(context, zipUrl, id, false);
    }

    /**
     * Applies the template zip at zipUrl chosen in the template strip, which keeps its selection.
     */
    public static void broadcastTemplateWithFont(Context context, String zipUrl, String id) {
        sendTemplate(context, zipUrl, id, true);
    }

    private static void sendTemplate(Context context, String zipUrl, String id, boolean font) {
        Intent intent = newIntent(context);
        intent.putExtra("templateUrl", zipUrl);
        intent.putExtra("templateId", id);
        intent.putExtra("templateFont", font);
        context.sendBroadcast(intent);
    }

    private static Intent newIntent(Context context) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Image URI of a sticker or template path: URLs and file:// as they are, files as file://,
     * anything else as an asset.
     */
    public static Uri toUri(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("http") || path.startsWith("file://")) {
            return Uri.parse(path);
        }
        if (path.startsWith("/")) {
            return Uri.fromFile(new File(path));
        }
        return Uri.parse("asset:///" + path);
    }

    /**
     * True for the file type the server gives animated stickers ("gif").
     */
    public static boolean isGifType(String fileType) {
        return "gif".equalsIgnoreCase(fileType);
    }

    /**
     * True for an animated image file (.gif).
     */
    public static boolean isAnimatedFile(String path) {
        return path != null && path.toLowerCase().endsWith(".gif");
    }

    /**
     * Local file a downloaded sticker is kept in; GIFs keep their ".gif" ending.
     */
    public static String buildStickerPath(String url, String fileType) {
        return downloadDir("stickers") + "/" + Md5Utils.md5(url) + (isGifType(fileType) ? ".gif" : ".png");
    }

    /**
     * Local file a downloaded template zip is kept in.
     */
    public static String buildZipPath(String url) {
        return downloadDir("templates") + "/" + Md5Utils.md5(url) + ".zip";
    }

    private static String downloadDir(String name) {
        File dir = new File(LoliCamApplication.instance.getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Unzips a template zip into the folder of its name without ".zip" and returns that folder, or
     * null when the zip cannot be read.
     */
    public static String unzipTemplate(String zipPath) {
        String dir = zipPath.endsWith(".zip") ? zipPath.substring(0, zipPath.length() - 4) : zipPath + "_dir";
        try {
            new File(dir).mkdirs();
            ZipExtractor.unzip(zipPath, dir);
            return dir;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    /**
     * Decodes a sticker image (file, file:// or asset path), no wider than maxWidth, and writes it as
     * PNG to dst. Returns [dst, bitmap], or null when the image cannot be read.
     */
    public static List<Object> prepareStickerImage(Context context, String src, String dst, int maxWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, src, options);
            options.inSampleSize = 1;
            while (maxWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, src, options);
            if (bitmap == null) {
                return null;
            }
            if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
            }
            new File(dst).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(dst);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            List<Object> result = new ArrayList<>();
            result.add(dst);
            result.add(bitmap);
            return result;
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, String src, BitmapFactory.Options options) throws Exception {
        InputStream in = open(context, src);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Opens a path that starts with "/" or "file://" as a file, any other from the assets (the
     * local stickers and templates).
     */
    static InputStream open(Context context, String path) throws IOException {
        if (path.startsWith("file://")) {
            return new FileInputStream(path.substring("file://".length()));
        } else if (path.startsWith("/")) {
            return new FileInputStream(path);
        }
        return context.getAssets().open(path);
    }
}
