package com.belribex.lolicam.entity;

/**
 * A template. photoPath is its preview (asset path or URL); a local template lives in zipFolder
 * (asset folder holding meta.json), a downloaded or remote one in the zip at zipPath (file or URL).
 */
public class BelribexMuban {
    private String id;
    private String photoPath;
    private String zipPath;
    private String zipFolder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getZipFolder() {
        return zipFolder;
    }

    public void setZipFolder(String zipFolder) {
        this.zipFolder = zipFolder;
    }
}
