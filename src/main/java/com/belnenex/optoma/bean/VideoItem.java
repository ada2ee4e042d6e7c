package com.belnenex.optoma.bean;

import android.content.Context;

import com.belnenex.AppConstants;
import com.belnenex.optoma.R;
import com.belnenex.optoma.util.TimeFormatter;

import java.io.File;

/**
 * A video entry for grouped listings, with the same date and first/last scheme as PhotoItem. Its
 * thumbnail is cached under AppConstants.videoThumbnailPattern, named by the hash of the path.
 */
public class VideoItem extends FileItem {
    private final String thumbPath;
    private long duration;
    private String date;
    private int index;
    private boolean isFirst;
    /**
     * Starts true; an item stays last until setLast(false).
     */
    private boolean isLast = true;

    public VideoItem(File file) {
        super(file);
        this.thumbPath = String.format(AppConstants.videoThumbnailPattern,
                Integer.toHexString(pathName.hashCode()));
    }

    public String getDate() {
        return date;
    }

    /**
     * The duration as text, for example "01:05".
     */
    public String getDuration() {
        return TimeFormatter.formatDuration(duration);
    }

    public int getIndex() {
        return index;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    /**
     * Checked on each call, so a thumbnail saved after construction is found.
     */
    public boolean isThumbExists() {
        return new File(thumbPath).exists();
    }

    /**
     * Picks the today or yesterday label before falling back to the R.string.media_date pattern;
     * date is null until this runs.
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

    /**
     * In milliseconds, as MediaStore gives it.
     */
    public void setDuration(long duration) {
        this.duration = duration;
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
        return "VideoItem <" + this.pathName + " - " + this.date + " - " + this.duration + ">";
    }
}
