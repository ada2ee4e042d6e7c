/*
 * Reads a file's absolute path, modification time, existence and name once at construction; later
 * file changes are not reflected. Equality and hash use only the path, so the title does not
 * affect them.
 */
package com.belnenex.optoma.bean;

import android.text.TextUtils;

import java.io.File;

public abstract class FileItem {
    protected final File file;
    protected final String pathName;
    protected final boolean isExists;
    protected final long lastModified;
    protected String title;

    public FileItem(File file) {
        this.file = file;
        this.pathName = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.isExists = file.exists();
        this.title = file.getName();
    }

    public FileItem(String pathName) {
        this(new File(pathName));
    }

    /**
     * The `getClass` check makes items of different subclasses with the same path unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        FileItem fileItem = (FileItem) obj;
        return pathName != null ? pathName.equals(fileItem.pathName) : fileItem.pathName == null;
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPathName() {
        return pathName;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return pathName != null ? pathName.hashCode() : 0;
    }

    public boolean isExists() {
        return isExists;
    }

    /**
     * Null or empty titles are ignored, keeping the previous one, initially the file name.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
    }

    @Override
    public String toString() {
        return "FileItem <" + pathName + ">";
    }
}
