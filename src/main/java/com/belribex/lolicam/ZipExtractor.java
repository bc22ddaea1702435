/*
 * Extracts the entries of a zip file under a target directory, reading the archive as one stream.
 * Each entry's path is resolved and checked by checkInsideTarget before anything is created, so an
 * entry such as "../x" aborts extraction with an IOException. Directory entries only create
 * folders; file entries are copied in 8 KB chunks.
 */
package com.belribex.lolicam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
    public static void unzip(String zipFile, String targetDir) throws Exception {
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry;
        while ((zipEntry = inputStream.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory names end in a separator, so the last character is dropped: "img/"
                // becomes "img".
                File dir = new File(targetDir + File.separator + entryName.substring(0, entryName.length() - 1));
                checkInsideTarget(inputStream, targetDir, dir, entryName);
                dir.mkdirs();
                continue;
            }
            File outputFile = new File(targetDir + File.separator + entryName);
            checkInsideTarget(inputStream, targetDir, outputFile, entryName);
            // Parent folders are made first because a file entry may come before, or without, its
            // directory entry.
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            int consecutiveZeros = 0;
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (bytesRead == 0) {
                    consecutiveZeros++;
                } else {
                    consecutiveZeros = 0;
                }
                // Ten zero-byte reads in a row end the copy of this entry and, below, the whole
                // extraction, so later entries are not written.
                if (consecutiveZeros >= 10) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
            }
            outputStream.close();
            if (consecutiveZeros >= 10) {
                return;
            }
        }
        inputStream.close();
    }

    private static void checkInsideTarget(ZipInputStream inputStream, String targetDir, File file, String entryName) throws IOException {
        File base = new File(targetDir + File.separator).getCanonicalFile();
        File resolved = file.getCanonicalFile();
        String basePath = base.getPath();
        // Appending the separator stops a sibling such as "/data/outx" from passing as inside
        // "/data/out"; the target itself is accepted. Example: entry "../a" under "/data/out"
        // resolves to "/data/a", fails both tests, and throws after closing the stream.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!resolved.equals(base) && !resolved.getPath().startsWith(basePath)) {
            inputStream.close();
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
    }
}
