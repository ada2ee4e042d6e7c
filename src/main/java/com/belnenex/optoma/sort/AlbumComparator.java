/*
 * Orders album items with camera albums before all others, then by title; compare casts both raw
 * arguments to AlbumItem and delegates.
 */
package com.belnenex.optoma.sort;

import com.belnenex.optoma.bean.AlbumItem;

import java.util.Comparator;

public class AlbumComparator implements Comparator {
    public int compareAlbumItems(final AlbumItem item1, final AlbumItem item2) {
        if (item1.isCamera() && !item2.isCamera()) {
            return -1;
        }
        else if (!item1.isCamera() && item2.isCamera()) {
            return +1;
        }
        else {
            // Equal camera status falls back to case-sensitive String order of the titles.
            return item1.getTitle().compareTo(item2.getTitle());
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return compareAlbumItems((AlbumItem)first, (AlbumItem)second);
    }
}
