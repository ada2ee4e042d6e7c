/*
 * Orders audio items by letter with "#" after every other letter, then by title when letters
 * match; compare casts raw arguments to AudioItem.
 */
package com.belnenex.optoma.sort;

import com.belnenex.optoma.bean.AudioItem;

import java.util.Comparator;

public class AudioComparator implements Comparator {
    public int compareAudioItems(final AudioItem item1, final AudioItem item2) {
        final String letter1 = item1.getLetter();
        final String letter2 = item2.getLetter();
        if (letter1.equals("#") && !letter2.equals("#")) {
            return +1;  // Symbols go to the bottom of list
        }
        else if (!letter1.equals("#") && letter2.equals("#")) {
            return -1;
        }
        else if (!letter1.equals(letter2)) {
            // Plain String order, e.g. "A" before "B"; the "#" checks above run first, so the
            // symbol group never sorts by its character code.
            return letter1.compareTo(letter2);
        }
        else {
            return item1.getTitle().compareTo(item2.getTitle());
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return compareAudioItems((AudioItem)first, (AudioItem)second);
    }
}
