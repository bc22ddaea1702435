/*
 * Collects the photos of one album in the order addPhoto receives them; the first path added stays
 * the cover, so the cover is the newest only when the caller adds the newest first.
 */
package com.belribex.commons.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One album of the device's gallery: its photos, newest first, and the newest as its cover.
 */
public class PhotoDirectory {
    private String id;
    private String name;
    private String coverPath;
    /**
     * getPhotos hands this list out as it is, so a caller's changes land here, but the cover is
     * set only by addPhoto.
     */
    private List<Photo> photos = new ArrayList<>();

    public PhotoDirectory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<String> getPhotoPaths() {
        List<String> paths = new ArrayList<>(photos.size());
        for (Photo photo : photos) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    public void addPhoto(int id, String path) {
        if (coverPath == null) {
            coverPath = path;
        }
        photos.add(new Photo(id, path));
    }
}
