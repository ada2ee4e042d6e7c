/*
 * Shows a list of AppItem entries in a RecyclerView, each row an icon decoded from the item's byte
 * array plus a name. RecyclerView's create and bind calls go to inflateViewHolder and
 * bindViewHolder. The click and long-click listeners are read when each view holder is built, so
 * they must be set before the list creates its rows. Holders built earlier never get a listener.
 * The adapter keeps the caller's list rather than a copy, so removeItem changes that same list.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.AppItem;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.listener.ViewHolderRecycler;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * This is the same List instance the caller passed in. Changes made through either side show
     * in both, but RecyclerView is notified only of removals made through removeItem.
     */
    private List<AppItem> apps;
    private ViewHolderBinder itemClickListener;
    private ViewHolderRecycler itemLongClickListener;

    public AppListAdapter(Context context, List<AppItem> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((AppListViewHolder) viewHolder, position);
    }


    public void bindViewHolder(final AppListViewHolder appListViewHolder, int position) {
        AppItem item = this.apps.get(position);
        // The icon bytes are decoded again on every bind. decodeByteArray returns null for bytes
        // it cannot decode, which clears the ImageView.
        appListViewHolder.icon.setImageBitmap(BitmapFactory.decodeByteArray(item.getAppIcon(), 0, item.getAppIcon().length));
        appListViewHolder.label.setText(item.getAppName());
    }

    public void setOnItemClickListener(ViewHolderBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(ViewHolderRecycler itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public AppListViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = View.inflate(this.context, R.layout.item_program, null);
        return new AppListViewHolder(view);
    }

    public AppItem getItem(int position) {
        // Returns null instead of throwing when position is at or past the end, e.g. size 3 and
        // position 3.
        return this.apps.size() <= position ? null : this.apps.get(position);
    }

    /**
     * Returns false for a position at or past the end. Otherwise it removes from the list first
     * and then notifies, so RecyclerView sees the new count when it animates the removal.
     */
    public boolean removeItem(int position) {
        if (this.apps.size() <= position) {
            return false;
        }
        this.apps.remove(position);
        notifyItemRemoved(position);
        return true;
    }

    class AppListViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        public AppListViewHolder(View view) {
            super(view);
            if (itemClickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not at bind time, so it reflects
                        // removals made since binding. It is NO_POSITION (-1) while the item is no
                        // longer in the adapter.
                        itemClickListener.bindItem(AppListAdapter.this, AppListViewHolder.this.getAdapterPosition());
                    }
                });
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        itemLongClickListener.recycleItem(AppListAdapter.this, AppListViewHolder.this.getAdapterPosition());
                        // Returning true consumes the long press, so no ordinary click is
                        // delivered after it.
                        return true;
                    }
                });
            }
            this.icon = view.findViewById(R.id.iv_item_program);
            this.label = view.findViewById(R.id.tv_item_program);
        }
    }
}
