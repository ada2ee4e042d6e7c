/*
 * Shows PhotoItem files as list rows with a thumbnail, title, size text and an optional date
 * header. Items flagged first show their date above the row. The divider under each row starts
 * 27dp from the left for items flagged last and 95dp otherwise. Thumbnails load through Picasso,
 * cropped square. The click listener is attached to the row container when the holder is built, so
 * it must be set before rows are created.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.AppConstants;
import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.PhotoItem;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PhotoItem> photos;
    private float density;
    private ViewHolderBinder itemClickListener;
    private Picasso picasso;

    public PhotoListAdapter(Context context, List<PhotoItem> list) {
        this.context = context;
        // Screen density is read once here, and dpToPx depends on it for every bind.
        this.density = context.getResources().getDisplayMetrics().density;
        this.photos = list;
        this.picasso = Picasso.with(context);
    }

    @Override
    public int getItemCount() {
        return this.photos.size();
    }

    public int dpToPx(float dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel: density 1.5 and 95dp give
        // 142.5 + 0.5 = 143 px, while density 2 and 27dp give 54.5, truncated to 54.
        return (int) ((this.density * dp) + 0.5f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((PhotoListViewHolder) viewHolder, position);
    }

    public void bindViewHolder(final PhotoListViewHolder photoListViewHolder, int position) {
        PhotoItem photoItem = this.photos.get(position);

        picasso.load(photoItem.getFile())
                .resize(AppConstants.thumbnailHeight, AppConstants.thumbnailHeight)
                .placeholder(R.drawable.ic_thumb_image)
                .error(R.drawable.ic_thumb_image)
                .centerCrop()
                .into(photoListViewHolder.icon);

        // The header is hidden again for items that are not first, because a recycled holder may
        // still show a date from an earlier first item.
        if (photoItem.isFirst()) {
            photoListViewHolder.dateText.setVisibility(View.VISIBLE);
            photoListViewHolder.dateText.setText(photoItem.getDate());
        } else {
            photoListViewHolder.dateText.setVisibility(View.GONE);
        }

        photoListViewHolder.nameText.setText(photoItem.getTitle());
        // The item formats its own size text and needs the context to do so.
        photoListViewHolder.sizeText.setText(photoItem.getSize(this.context));

        if (photoItem.isLast()) {
            // The padding is set in both branches so a recycled row never keeps the inset from its
            // previous item.
            photoListViewHolder.divider.setPadding(dpToPx(27.0f), 0, 0, 0);
        } else {
            photoListViewHolder.divider.setPadding(dpToPx(95.0f), 0, 0, 0);
        }
    }

    public void setOnItemClickListener(ViewHolderBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PhotoListViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = View.inflate(this.context, R.layout.item_photo_list, null);
        return new PhotoListViewHolder(view);
    }

    class PhotoListViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView dateText;
        ImageView divider;
        ImageView icon;
        TextView nameText;
        TextView sizeText;
        TextView castText;

        public PhotoListViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.rl_item_photo_list);
            // Clicks are taken on the container rather than the whole item view. The position
            // passed on is the one current at click time.
            if (itemClickListener != null) {
                this.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.bindItem(PhotoListAdapter.this, PhotoListViewHolder.this.getAdapterPosition());
                    }
                });
            }
            this.icon = view.findViewById(R.id.iv_item_photo_list_icon);
            this.divider = view.findViewById(R.id.iv_item_photo_list_divider);
            this.dateText = view.findViewById(R.id.tv_item_photo_list_date);
            this.nameText = view.findViewById(R.id.tv_item_photo_list_name);
            this.sizeText = view.findViewById(R.id.tv_item_photo_list_size);
            this.castText = view.findViewById(R.id.tv_item_photo_list_cast);
        }
    }
}
