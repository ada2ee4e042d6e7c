package com.belnenex.optoma.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called when the item at position in adapter is clicked.
 */
public interface ViewHolderBinder {
    void bindItem(RecyclerView.Adapter adapter, int position);
}
