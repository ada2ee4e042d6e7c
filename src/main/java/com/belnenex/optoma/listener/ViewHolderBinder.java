package com.belnenex.optoma.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Binds holder to the data at position.
 */
public interface ViewHolderBinder {
    void bindItem(RecyclerView.Adapter holder, int position);
}
