package com.belnenex.optoma.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called with a holder being recycled and its position.
 */
public interface ViewHolderRecycler {
    void recycleItem(RecyclerView.Adapter holder, int position);
}
