/*
 * Models an APK file entry for a list. It records the file's byte length when constructed and
 * turns the inherited modification time into a display date on demand. It also carries an index
 * and first/last flags that the caller sets to place the item in a list.
 */
package com.belnenex.optoma.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.optoma.R;
import com.belnenex.optoma.util.TimeFormatter;

import java.io.File;

public class PackageItem extends FileItem {

    private final long size;
    private String date;
    private int index;
    private final int resId;
    private boolean isFirst;
    private boolean isLast = true;

    public PackageItem(String pathName) {
        this(new File(pathName));
    }

    public PackageItem(File file) {
        super(file);
        // The length is read only once, here, so later changes to the file are not reflected; for
        // a missing file, File.length gives 0.
        this.size = file.length();
        this.resId = R.drawable.ic_file_apk;
    }

    public String getDate() {
        return date;
    }

    public int getIndex() {
        return this.index;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Formats the stored byte count for the context's locale, so 1536 bytes shows as roughly 1.5
     * kB.
     */
    public String getSize(Context context) {
        return Formatter.formatFileSize(context, this.size);
    }

    public boolean isFirst() {
        return isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    /**
     * Must run before getDate or toString, which otherwise see a null date. Checks today, then
     * yesterday, then falls back to the media_date pattern string.
     */
    public void parseDate(Context context) {
        if (TimeFormatter.isToday(this.lastModified))
            this.date = context.getString(R.string.media_today);
        else if (TimeFormatter.isYesterday(this.lastModified))
            this.date = context.getString(R.string.media_yesterday);
        else {
            this.date = TimeFormatter.formatDate(context.getString(R.string.media_date),
                    this.lastModified);
        }
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLast(boolean last) {
        isLast = last;
    }

    @Override
    public String toString() {
        return "PackageItem <" + this.pathName + " - " + this.date + ">";
    }
}
