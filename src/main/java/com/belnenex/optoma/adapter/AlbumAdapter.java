/*
 * ListView adapter that shows album items by name, marks one row as selected and hides the divider
 * under the last row. It reuses row views through a holder stored as each view's tag.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.AlbumItem;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private Context context;
    private List<AlbumItem> items;
    /**
     * Defaults to 0, so the first row shows as selected until this is set; a change appears only
     * when rows are redrawn.
     */
    private int selectedIndex;

    public AlbumAdapter(Context context, List<AlbumItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedIndex(int position) {
        this.selectedIndex = position;
    }

    public AlbumItem getAlbumItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAlbumItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumItem item = items.get(position);

        AlbumViewHolder holder;
        // A fresh row is inflated and its child views are looked up once; a recycled row reuses
        // the holder from its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_album, null);

            holder = new AlbumViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_item_album_name);
            holder.selectView = convertView.findViewById(R.id.iv_item_album_select);
            holder.dividerView = convertView.findViewById(R.id.iv_item_album_divider);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        holder.nameView.setText(item.getInfo());
        // Both the selected state and the divider are set on every bind, because a recycled row
        // keeps the previous row's values.
        holder.selectView.setSelected(selectedIndex == position);
        if (position == getCount() - 1) {
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class AlbumViewHolder {
        TextView nameView;
        ImageView selectView;
        ImageView dividerView;
    }
}
