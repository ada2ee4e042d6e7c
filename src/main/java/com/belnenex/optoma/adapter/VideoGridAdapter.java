/*
 * Shows VideoItem entries in a RecyclerView grid with a thumbnail, duration and date header,
 * loading thumbnails asynchronously through a ThumbnailLoader. setThumbnailLoader must be called
 * before the first bind, since bindViewHolder uses the loader without a null check. Each bind tags
 * the thumbnail with the item's path, and the load callback compares against that tag, so results
 * for a holder that has since been rebound are dropped. getItemViewType marks a last, odd-indexed
 * item, whose cell shows an empty overlay.
 */
package com.belnenex.optoma.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.VideoItem;
import com.belnenex.optoma.host.ThumbnailLoader;
import com.belnenex.optoma.listener.ViewHolderBinder;

import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<VideoItem> videos;
    private ThumbnailLoader thumbnailLoader;
    private ViewHolderBinder itemClickListener;

    public VideoGridAdapter(Context context, List<VideoItem> list) {
        this.context = context;
        this.videos = list;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        VideoItem videoItem = this.videos.get(position);
        // Type 1 only when the item is last and its index is odd. For example, last with index 3
        // (3 & 1 = 1) gives 1, last with index 4 gives 0, and any item that is not last gives 0.
        return (!videoItem.isLast() || (1 & videoItem.getIndex()) == 0) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((VideoGridViewHolder) viewHolder, position);
    }


    public void bindViewHolder(final VideoGridViewHolder videoGridViewHolder, int position) {
        VideoItem videoItem = this.videos.get(position);
        // The tag must be set before the request, so a callback can be matched against the path
        // this holder now shows.
        videoGridViewHolder.thumbnail.setTag(videoItem.getPathName());
        // The placeholder goes in first, so a recycled cell does not keep the previous video's
        // frame while the new one loads.
        videoGridViewHolder.thumbnail.setImageResource(R.drawable.ic_thumb_video);
        thumbnailLoader.requestThumbnail(videoItem, new ThumbnailLoader.ThumbnailCallback() {

            @Override
            public void onThumbnailLoaded(Bitmap bitmap, String path) {
                // Drops a result whose path no longer matches the tag, which happens when the
                // holder was rebound to another video before the load finished.
                if (path.equals(videoGridViewHolder.thumbnail.getTag())) {
                    videoGridViewHolder.thumbnail.setImageBitmap(bitmap);
                }
            }

            // On failure nothing changes, so the placeholder set above stays.
            @Override
            public void onThumbnailFailed(String path) {

            }
        });
        // First items show their date. An item with index 2 keeps the date view visible but with
        // no text, and all others hide it.
        if (videoItem.isFirst()) {
            videoGridViewHolder.dateText.setVisibility(View.VISIBLE);
            videoGridViewHolder.dateText.setText(videoItem.getDate());
        } else if (videoItem.getIndex() == 2) {
            videoGridViewHolder.dateText.setVisibility(View.VISIBLE);
            videoGridViewHolder.dateText.setText(null);
        } else {
            videoGridViewHolder.dateText.setVisibility(View.GONE);
        }
        videoGridViewHolder.durationText.setText(videoItem.getDuration());
        // Recomputes the view type for this position to decide on the overlay. It is reset to GONE
        // otherwise, because holders are reused across types.
        if (getItemViewType(position) == 1) {
            videoGridViewHolder.emptyOverlay.setVisibility(View.VISIBLE);
        } else {
            videoGridViewHolder.emptyOverlay.setVisibility(View.GONE);
        }

    }

    public void setThumbnailLoader(ThumbnailLoader thumbnailLoader) {
        this.thumbnailLoader = thumbnailLoader;
    }

    public void setOnItemClickListener(ViewHolderBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public VideoGridViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both view types use the same layout; viewType only affects the overlay in
        // bindViewHolder.
        View view = View.inflate(this.context, R.layout.item_video_grid, null);
        return new VideoGridViewHolder(view);
    }

    public VideoItem getItem(int position) {
        // Returns null for a position at or past the end instead of throwing.
        return this.videos.size() <= position ? null : this.videos.get(position);
    }

    class VideoGridViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView durationText;
        RelativeLayout emptyOverlay;
        RelativeLayout itemContainer;
        ImageView thumbnail;
        TextView castText;

        public VideoGridViewHolder(View view) {
            super(view);
            this.itemContainer = view.findViewById(R.id.rl_item_video_grid);
            if (itemClickListener != null) {
                this.itemContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        itemClickListener.bindItem(VideoGridAdapter.this, VideoGridViewHolder.this.getAdapterPosition());
                    }
                });
            }
            this.emptyOverlay = view.findViewById(R.id.rl_item_video_grid_empty);
            this.thumbnail = view.findViewById(R.id.iv_item_video_grid_icon);
            this.dateText = view.findViewById(R.id.tv_item_video_grid_date);
            this.durationText = view.findViewById(R.id.tv_item_video_grid_duration);
            this.castText = view.findViewById(R.id.tv_item_video_grid_cast);

        }
    }
}
