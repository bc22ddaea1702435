package com.belribex.lolicam;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public final class FileUtils {

    /** Creates the folder and its parents; throws when it cannot be created. */
    public static void makeDirs(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
    }

    /** Deletes the file, or the folder with everything in it; throws when something stays. */
    public static void deleteRecursively(String path) throws IOException {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** A file name made from the MD5 of text. */
    public static String hashName(String text) {
        return Md5Utils.md5(text);
    }

    /** Total size in bytes of the file, or of the folder with everything in it. */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
