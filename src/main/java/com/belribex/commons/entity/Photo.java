/*
 * Holds a gallery photo's id and path; the empty constructor leaves id at 0 and path null.
 */
package com.belribex.commons.entity;

/**
 * One photo of the device's gallery (MediaStore).
 */
public class Photo {
    private int id;
    private String path;

    public Photo() {
    }

    public Photo(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
