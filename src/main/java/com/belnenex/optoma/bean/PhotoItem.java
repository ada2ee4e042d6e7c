/*
 * Models a photo file entry the same way: its byte size is fixed at construction, parseDate
 * computes a display date from the inherited modification time, and the caller sets the index and
 * first/last flags for list placement.
 */
package com.belnenex.optoma.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.optoma.R;
import com.belnenex.optoma.util.TimeFormatter;

import java.io.File;

public class PhotoItem extends FileItem {

    private final long size;
    private String date;
    private int index;
    private boolean isFirst;
    /**
     * Starts true while isFirst starts false, so an item counts as last until the caller clears
     * the flag.
     */
    private boolean isLast = true;

    public PhotoItem(String pathName) {
        this(new File(pathName));
    }

    public PhotoItem(File file) {
        super(file);
        this.size = file.length();
    }

    public String getDate() {
        return date;
    }

    public int getIndex() {
        return index;
    }

    public String getSize(Context context) {
        return Formatter.formatFileSize(context,this.size);
    }

    public boolean isFirst() {
        return isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    /**
     * Until this runs, getDate and toString see a null date. Dates that are neither today nor
     * yesterday use the media_date pattern string.
     */
    public void parseDate(Context context) {
        if (TimeFormatter.isToday(this.lastModified))
            this.date = context.getString(R.string.media_today);
        else if (TimeFormatter.isYesterday(this.lastModified))
            this.date = context.getString(R.string.media_yesterday);
        else {
            this.date = TimeFormatter.formatDate(context.getString(R.string.media_date), this.lastModified);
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
        return "PhotoItem <" + this.pathName + " - " + this.date + " - " + this.index + ">";
    }
}
