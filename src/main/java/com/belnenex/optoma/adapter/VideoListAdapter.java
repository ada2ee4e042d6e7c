/*
 * Shows VideoItem entries as list rows with a thumbnail, title, duration, and a date header on
 * items flagged first. Thumbnails come asynchronously from a ThumbnailLoader set with
 * setThumbnailLoader, which has to happen before the first bind because bindViewHolder calls it
 * directly. The row's icon carries the item's path as tag, and a loaded bitmap is applied only if
 * the tag still matches, so late results for recycled rows are dropped. The click listener is read
 * when each holder is built and attached to the row container.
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

public class VideoListAdapter extends RecyclerView.Adapter {
    private Context context;
    private float density;
    private List<VideoItem> videos;
    private ViewHolderBinder itemClickListener;
    private ThumbnailLoader thumbnailLoader;

    public VideoListAdapter(Context context, List<VideoItem> list) {
        this.context = context;
        // Density is read once here, and dpToPx depends on it.
        this.density = context.getResources().getDisplayMetrics().density;
        this.videos = list;
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: density 3 and 27dp give 81 + 0.5 = 81.5, truncated to 81.
        return (int) ((this.density * dp) + 0.5f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((VideoListViewHolder) viewHolder, position);
    }


    public void bindViewHolder(final VideoListViewHolder videoListViewHolder, int position) {
        VideoItem videoItem = this.videos.get(position);
        // The tag is set before the request so the callback can tell whether this row still shows
        // the same video.
        videoListViewHolder.icon.setTag(videoItem.getPathName());
        // The placeholder replaces any bitmap left from the row's previous video until the new
        // thumbnail arrives.
        videoListViewHolder.icon.setImageResource(R.drawable.ic_thumb_video);
        thumbnailLoader.requestThumbnail(videoItem, new ThumbnailLoader.ThumbnailCallback() {

            @Override
            public void onThumbnailLoaded(Bitmap bitmap, String path) {
                // A bitmap for a path other than the current tag belongs to an earlier binding and
                // is ignored.
                if (path.equals(videoListViewHolder.icon.getTag())) {
                    videoListViewHolder.icon.setImageBitmap(bitmap);
                }
            }

            // On failure nothing changes, so the placeholder stays.
            @Override
            public void onThumbnailFailed(String path) {

            }
        });
        // The header is hidden for items that are not first, since a recycled row may still show
        // an earlier date.
        if (videoItem.isFirst()) {
            videoListViewHolder.dateText.setVisibility(View.VISIBLE);
            videoListViewHolder.dateText.setText(videoItem.getDate());
        } else {
            videoListViewHolder.dateText.setVisibility(View.GONE);
        }
        videoListViewHolder.nameText.setText(videoItem.getTitle());
        videoListViewHolder.durationText.setText(videoItem.getDuration());
        // Last items get a 27dp divider inset and all others 95dp, e.g. 95dp at density 2 gives
        // 190 px.
        videoListViewHolder.divider.setPadding(dpToPx(videoItem.isLast() ? 27.0f : 95.0f), 0, 0, 0);
    }

    public void setThumbnailLoader(ThumbnailLoader thumbnailLoader) {
        this.thumbnailLoader = thumbnailLoader;
    }

    public void setOnItemClickListener(ViewHolderBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public VideoListViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = View.inflate(this.context, R.layout.item_video_list, null);
        return new VideoListViewHolder(view);
    }

    class VideoListViewHolder extends RecyclerView.ViewHolder {
        TextView castText;
        TextView dateText;
        TextView durationText;
        ImageView divider;
        ImageView icon;
        RelativeLayout itemContainer;
        TextView nameText;

        public VideoListViewHolder(View view) {
            super(view);
            this.itemContainer = view.findViewById(R.id.rl_item_video_list);
            // Clicks are taken on the container, and the position passed on is read at click time.
            if (itemClickListener != null) {
                this.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.bindItem(VideoListAdapter.this, VideoListViewHolder.this.getAdapterPosition());
                    }
                });
            }
            this.icon = view.findViewById(R.id.iv_item_video_list_icon);
            this.divider = view.findViewById(R.id.iv_item_video_list_divider);
            this.dateText = view.findViewById(R.id.tv_item_video_list_date);
            this.nameText = view.findViewById(R.id.tv_item_video_list_name);
            this.durationText = view.findViewById(R.id.tv_item_video_list_duration);
            this.castText = view.findViewById(R.id.tv_item_video_list_cast);

        }
    }
}
