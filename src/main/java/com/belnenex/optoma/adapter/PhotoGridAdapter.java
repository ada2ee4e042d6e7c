/*
 * Shows PhotoItem files as square thumbnails in a RecyclerView grid, loading each image through
 * Picasso. RecyclerView's create and bind calls go to inflateViewHolder and bindViewHolder. The
 * click listener is read when each holder is built, so setOnItemClickListener has to run before
 * rows are created for clicks to be wired.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.AppConstants;
import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.PhotoItem;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PhotoItem> photos;
    private Picasso picasso;
    private ViewHolderBinder itemClickListener;

    public PhotoGridAdapter(Context context, List<PhotoItem> list) {
        this.context = context;
        this.photos = list;
        // One Picasso instance is obtained from the context and reused for every bind.
        this.picasso = Picasso.with(context);
    }

    @Override
    public int getItemCount() {
        return this.photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((PhotoGridViewHolder) viewHolder, position);
    }

    public void bindViewHolder(final PhotoGridViewHolder photoGridViewHolder, int position) {
        PhotoItem photoItem = this.photos.get(position);

        // Each bind starts a load into the holder's ImageView, and Picasso drops an earlier
        // request for the same target, so a recycled cell does not end up showing an older photo.
        // The image is center-cropped to a square thumbnailHeight on each side. The placeholder
        // shows both while loading and when the file cannot be loaded.
        picasso.load(photoItem.getFile())
                .resize(AppConstants.thumbnailHeight, AppConstants.thumbnailHeight)
                .placeholder(R.drawable.ic_thumb_image)
                .error(R.drawable.ic_thumb_image)
                .centerCrop()
                .into(photoGridViewHolder.thumbnail);
    }

    public void setOnItemClickListener(ViewHolderBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PhotoGridViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = View.inflate(this.context, R.layout.item_photo_grid, null);
        return new PhotoGridViewHolder(view);
    }

    public PhotoItem getItem(int position) {
        // Returns null for a position at or past the end instead of throwing, e.g. size 5 and
        // position 5.
        return this.photos.size() <= position ? null : this.photos.get(position);
    }

    class PhotoGridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        public PhotoGridViewHolder(View view) {
            super(view);
            if (itemClickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time through getAdapterPosition, which is
                        // -1 (NO_POSITION) if the item is no longer in the adapter.
                        itemClickListener.bindItem(PhotoGridAdapter.this, PhotoGridViewHolder.this.getAdapterPosition());
                    }
                });
            }
            this.thumbnail = view.findViewById(R.id.iv_item_photo_grid);
        }
    }
}
