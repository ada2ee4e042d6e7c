/*
 * Reports an item moved between two positions, or removed at one.
 */
package com.belnenex.optoma.listener;

public interface ItemEventListener {
    void onItemMoved(int from, int to);
    void onItemRemoved(int position);
}
