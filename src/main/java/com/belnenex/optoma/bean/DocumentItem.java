package com.belnenex.optoma.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.optoma.R;
import com.belnenex.optoma.util.FileUtils;
import com.belnenex.optoma.util.TimeFormatter;

import java.io.File;

/**
 * A file listing entry for a Word, PowerPoint, Excel or PDF document, with the same date and
 * first/last scheme as PackageItem; its icon follows the document type.
 */
public class DocumentItem extends FileItem {

    private final long size;
    private String date;
    private final int resId;
    private boolean isFirst;
    /**
     * Defaults to true, so an item counts as last until setLast(false) is called.
     */
    private boolean isLast = true;

    public DocumentItem(File file) {
        super(file);
        // Size is read once here; a file missing at this point gives 0 per File.length().
        this.size = file.length();
        this.resId = iconFor(FileUtils.getFileExtension(file));
    }

    /**
     * "doc"/"docx", "ppt"/"pptx" and "xls"/"xlsx" get their own icons. FileUtils.isDocumentFile
     * lets only those and PDF through, so everything else gets the PDF icon.
     */
    private static int iconFor(String extension) {
        if (extension.startsWith("doc")) {
            return R.drawable.ic_file_doc;
        } else if (extension.startsWith("ppt")) {
            return R.drawable.ic_file_ppt;
        } else if (extension.startsWith("xls")) {
            return R.drawable.ic_file_xls;
        }
        return R.drawable.ic_file_pdf;
    }

    public String getDate() {
        return date;
    }

    public int getResId() {
        return resId;
    }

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
     * Stores "today", "yesterday" or a date formatted with R.string.media_date; date stays null
     * until this is called.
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

    public void setLast(boolean last) {
        isLast = last;
    }

    @Override
    public String toString() {
        return "DocumentItem <" + this.pathName + " - " + this.date + ">";
    }
}
