package com.belnenex.optoma.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called when the item at position in adapter is long-clicked.
 */
public interface ViewHolderRecycler {
    void recycleItem(RecyclerView.Adapter adapter, int position);
}
