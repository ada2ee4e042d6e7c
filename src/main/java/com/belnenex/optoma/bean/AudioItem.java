/*
 * Audio entry that stores a duration, a caller-set first-in-group flag and an index letter. The
 * letter is computed only in `setTitle`, so `getLetter` returns null until that is called.
 */
package com.belnenex.optoma.bean;

import android.text.TextUtils;

import com.belnenex.optoma.util.TimeFormatter;
import com.github.promeg.pinyinhelper.Pinyin;

import java.io.File;

public class AudioItem extends FileItem {
    private boolean isFirst;
    private long duration;
    private String letter;

    public AudioItem(File file) {
        super(file);
    }

    public AudioItem(String pathName) {
        super(pathName);
    }

    /**
     * Chinese first characters use the first letter of their pinyin, and ASCII letters are
     * uppercased. Anything else, or an empty title, gives "#"; e.g. "hello" gives "H", "3am" gives
     * "#".
     */
    private void parseLetter() {
        if (TextUtils.isEmpty(title)) {
            letter = "#";
            return;
        }
        char first = title.charAt(0);
        if (Pinyin.isChinese(first)) {
            letter = Pinyin.toPinyin(first).substring(0, 1);
        } else if (first >= 'A' && first <= 'Z') {
            letter = title.substring(0, 1);
        } else if (first >= 'a' && first <= 'z') {
            letter = title.substring(0, 1).toUpperCase();
        } else {
            letter = "#";
        }
    }

    public String getDuration() {
        return TimeFormatter.formatDuration(duration);
    }

    public String getLetter() {
        return letter;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    /**
     * Super keeps the old title when the new one is empty, and the letter is recomputed from
     * whichever title remains.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        parseLetter();
    }

    @Override
    public String toString() {
        return "AudioItem <" + pathName + " - " + title + " - " + duration + ">";
    }
}
