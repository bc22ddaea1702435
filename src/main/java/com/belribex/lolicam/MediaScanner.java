package com.belribex.lolicam;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.belribex.commons.entity.PhotoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos from MediaStore, and the scan of new files into it.
 */
public final class MediaScanner {

    /**
     * Receives the albums on the main thread: index 0 is the album of all photos (present even
     * when there are none), then one album per folder, newest first.
     */
    public interface PhotoPickerCallback {
        void onDirectoriesLoaded(List<PhotoDirectory> directories);
    }

    /**
     * Reads the photos on a worker thread and hands the albums to the callback.
     */
    public static void scan(Context context, final PhotoPickerCallback callback) {
        final Context app = context.getApplicationContext();
        HttpUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<PhotoDirectory> directories = queryDirectories(app);
                HttpUtil.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDirectoriesLoaded(directories);
                    }
                });
            }
        });
    }

    static List<PhotoDirectory> queryDirectories(Context context) {
        PhotoDirectory all = new PhotoDirectory("ALL", "");
        Map<String, PhotoDirectory> folders = new LinkedHashMap<>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, MediaStore.Images.Media.SIZE + ">0", null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String path = cursor.getString(1);
                String bucketId = cursor.getString(2);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                PhotoDirectory folder = folders.get(bucketId);
                if (folder == null) {
                    folder = new PhotoDirectory(bucketId, cursor.getString(3));
                    folders.put(bucketId, folder);
                }
                folder.addPhoto(id, path);
                all.addPhoto(id, path);
            }
        } catch (RuntimeException e) {
            // No gallery to read (no permission or no provider): the list holds the empty album.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        List<PhotoDirectory> directories = new ArrayList<>();
        directories.add(all);
        directories.addAll(folders.values());
        return directories;
    }

    /**
     * Adds the saved file to the gallery.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public static void scanFile(Context context, File file) {
        scanFile(context, file.getAbsolutePath());
    }
}
