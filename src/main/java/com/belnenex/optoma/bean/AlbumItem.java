/*
 * Album entry built from a path that marks itself as camera when the path contains
 * `AppConstants.dcimPath`, and holds a caller-set photo count. `getInfo` shows title and count,
 * e.g. title "Camera" with count 12 gives "Camera(12)".
 */
package com.belnenex.optoma.bean;

import com.belnenex.AppConstants;

import java.io.File;

public class AlbumItem extends FileItem {
    private final boolean isCamera;
    private int photoCount;

    public AlbumItem(File file) {
        this(file.getAbsolutePath());
    }

    public AlbumItem(String pathName) {
        super(pathName);
        isCamera = pathName.contains(AppConstants.dcimPath);
    }

    public String getInfo() {
        return title + "(" + photoCount + ")";
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    @Override
    public String toString() {
        return "AlbumItem <" + pathName + " - " + photoCount + ">";
    }
}
