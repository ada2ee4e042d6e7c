/*
 * Orders file items newest first by last-modified time, with ties broken by title; compare casts
 * raw arguments to FileItem.
 */
package com.belnenex.optoma.sort;

import com.belnenex.optoma.bean.FileItem;

import java.util.Comparator;

public class FileDateComparator implements Comparator {
    public int compareFileItems(final FileItem item1, final FileItem item2) {
        final long time1 = item1.getLastModified();
        final long time2 = item2.getLastModified();
        // Comparing instead of subtracting avoids squeezing a long difference into an int; a file
        // at 2000 sorts before one at 1000.
        if (time1 > time2) {
            return -1;
        }
        else if (time1 < time2) {
            return +1;
        }
        else {
            return item1.getTitle().compareTo(item2.getTitle());
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return compareFileItems((FileItem)first, (FileItem)second);
    }
}
