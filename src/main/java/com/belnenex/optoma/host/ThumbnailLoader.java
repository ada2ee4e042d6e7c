/*
 * Supplies video thumbnails asynchronously. A request is answered straight from a soft-reference
 * map when the map holds a live bitmap. Otherwise a five-thread pool builds the bitmap and the
 * result is delivered on the main thread. Building prefers a stored thumbnail file; if there is
 * none, it extracts a frame from the video and writes it to the thumbnail path for later requests.
 * release recycles the cached bitmaps and shuts the pool down.
 */
package com.belnenex.optoma.host;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.belnenex.AppConstants;
import com.belnenex.optoma.bean.VideoItem;
import com.belnenex.optoma.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
    private final Handler mainHandler;	// 主线程Handler
    private Map<String, SoftReference<Bitmap>> cache; // 缓存策略
    private ExecutorService executor; // 线程池

    public ThumbnailLoader() {
        mainHandler = new Handler(Looper.getMainLooper());
        cache = new HashMap<>();
        executor = Executors.newFixedThreadPool(5);
    }

    // 释放资源
    public void release() {
        // Bitmaps are recycled here, so callers must stop drawing any bitmap handed out from the
        // map before calling this.
        for (String key : cache.keySet()) {
            SoftReference<Bitmap> ref = cache.get(key);
            Bitmap bitmap = ref.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        cache.clear();
        if (!executor.isShutdown()) {
            // After shutdown the executor rejects further requests, so the loader cannot be
            // reused.
            executor.shutdown();
        }
    }

    public void requestThumbnail(final VideoItem item, final ThumbnailCallback callback) {
        final String path = item.getPathName();

        // 命中缓存则直接回调
        if (cache.containsKey(path)) {
            SoftReference<Bitmap> ref = cache.get(path);
            Bitmap bitmap = ref.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                // A cache hit calls back synchronously on the caller's thread, while a miss calls
                // back later on the main thread.
                callback.onThumbnailLoaded(bitmap, path);
                return;
            }
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = createThumbnail(item);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap from either building path is reported as a failure.
                        if (bitmap == null) {
                            callback.onThumbnailFailed(path);
                        } else {
                            callback.onThumbnailLoaded(bitmap, path);
                        }
                    }
                });
            }
        });
    }

    private Bitmap createThumbnail(VideoItem item) {
        if (item.isThumbExists()) {
            // Decodes a sampled bitmap bounded by the configured thumbnail height in both width
            // and height.
            return FileUtils.decodeSampledBitmap(item.getThumbPath(), AppConstants.thumbnailHeight, AppConstants.thumbnailHeight);
        }
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.getPathName(), MediaStore.Video.Thumbnails.MINI_KIND);
        File thumbFile = new File(item.getThumbPath());
        FileUtils.saveBitmapAsPng(bitmap, thumbFile);
        return bitmap;
    }

    public interface ThumbnailCallback {
        void onThumbnailLoaded(Bitmap bitmap, String pathName);
        void onThumbnailFailed(String pathName);
    }
}
