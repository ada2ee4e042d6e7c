/*
 * Videos and audio are found on a single background thread and then shown, and the tapped one is
 * played on the receiver. initData binds MediaService and starts the scan, which walks external
 * storage, sorts both lists and marks the video date groups, then hands the results to the UI
 * thread. There showMedia refills the lists the adapters already hold and marks the audio letter
 * groups. Taps come back through bindItem, which checks the link and the cast mode, asks to cast
 * and plays through MediaService once bound. The grid or list choice is kept in the
 * keyVideoDisplay preference across launches.
 */
package com.belnenex.optoma.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.adapter.AudioAdapter;
import com.belnenex.optoma.adapter.VideoGridAdapter;
import com.belnenex.optoma.adapter.VideoListAdapter;
import com.belnenex.optoma.bean.AudioItem;
import com.belnenex.optoma.bean.FileItem;
import com.belnenex.optoma.bean.VideoItem;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.host.ThumbnailLoader;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.service.MediaService;
import com.belnenex.optoma.sort.AudioComparator;
import com.belnenex.optoma.sort.FileDateComparator;
import com.belnenex.optoma.util.CastState;
import com.belnenex.optoma.util.FileUtils;
import com.belnenex.optoma.view.IndexBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the phone's videos (grid or list, grouped by date) and audio (by letter, with an index
 * bar) and plays the tapped one on the receiver through MediaService.
 */
public class MediaActivity extends BaseActivity implements ViewHolderBinder {
    private TextView videoTab;
    private TextView audioTab;
    private ImageView displayButton;
    /**
     * Only one of the grid, the list and the audio layout is visible at a time; updatePages picks
     * it from the selected states.
     */
    private RecyclerView gridView;
    private RecyclerView listView;
    private View audioLayout;
    private RecyclerView audioView;
    private IndexBar indexBar;

    /**
     * These lists are never reassigned, only cleared and refilled on the UI thread in showMedia,
     * because the adapters were given these same objects.
     */
    private List<VideoItem> videos;
    private List<AudioItem> audios;
    /**
     * The distinct letters of the audio items, in the order they first appear in the sorted audio
     * list; rebuilt on each showMedia.
     */
    private List<String> letters;
    private VideoGridAdapter gridAdapter;
    private VideoListAdapter listAdapter;
    private AudioAdapter audioAdapter;
    private LinearLayoutManager audioLayoutManager;
    /**
     * Both video adapters share this loader; it is released in onDestroy.
     */
    private ThumbnailLoader thumbnailLoader;
    private ExecutorService executor;
    private PlayerController connection;
    /**
     * Null until the bind completes and again after onServiceDisconnected or onDestroy, so every
     * use checks it first.
     */
    private MediaService mediaService;

    private ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mediaService = ((MediaService.MediaBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaService = null;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media;
    }

    @Override
    protected void initViews() {
        videoTab = findViewById(R.id.tv_media_video);
        audioTab = findViewById(R.id.tv_media_audio);
        displayButton = findViewById(R.id.iv_media_display);
        gridView = findViewById(R.id.rv_media_video_grid);
        listView = findViewById(R.id.rv_media_video_list);
        audioLayout = findViewById(R.id.rl_media_audio);
        audioView = findViewById(R.id.rv_media_audio);
        indexBar = findViewById(R.id.ib_media_audio);

        findViewById(R.id.iv_media_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        connection = ControlHub.getInstance(this).getController();
        // Binding is asynchronous, so mediaService can still be null when the first taps arrive.
        bindService(new Intent(this, MediaService.class), mediaConnection, Context.BIND_AUTO_CREATE);

        // The grid and list share one video list, refilled in place when the scan ends.
        videos = new ArrayList<>();
        audios = new ArrayList<>();
        letters = new ArrayList<>();
        thumbnailLoader = new ThumbnailLoader();
        gridAdapter = new VideoGridAdapter(this, videos);
        listAdapter = new VideoListAdapter(this, videos);
        audioAdapter = new AudioAdapter(this, audios, letters);
        gridAdapter.setThumbnailLoader(thumbnailLoader);
        listAdapter.setThumbnailLoader(thumbnailLoader);
        gridAdapter.setOnItemClickListener(this);
        listAdapter.setOnItemClickListener(this);
        audioAdapter.setListener(this);

        // A single thread runs the whole scan, keeping file and metadata reads off the UI thread;
        // it is shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<VideoItem> videoItems = new ArrayList<>();
                final List<AudioItem> audioItems = new ArrayList<>();
                scanMedia(new File(AppConstants.externalStorageRoot), videoItems, audioItems);
                Collections.sort(videoItems, new FileDateComparator());
                // This must run after the date sort, because it compares each video only with the
                // one before it.
                markDateHeaders(videoItems);
                Collections.sort(audioItems, new AudioComparator());
                logInfo("scanMedia", videoItems.size(), audioItems.size());
                // The finished lists are handed over only on the UI thread, since the adapters
                // read the shared lists there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMedia(videoItems, audioItems);
                    }
                });
            }
        });
    }

    @Override
    protected void initListeners() {
        videoTab.setOnClickListener(this);
        audioTab.setOnClickListener(this);
        displayButton.setOnClickListener(this);

        // Two videos a row. A date's last video alone in its row takes the whole row (its empty
        // half shown), so the next date starts a new row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An item the grid adapter reports as type 1 spans both columns; every other item
                // takes one.
                return gridAdapter.getItemViewType(position) == 1 ? 2 : 1;
            }
        });
        gridView.setLayoutManager(gridLayoutManager);
        gridView.setAdapter(gridAdapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter);
        audioLayoutManager = new LinearLayoutManager(this);
        audioView.setLayoutManager(audioLayoutManager);
        audioView.setAdapter(audioAdapter);

        indexBar.setIndexChangeCallback(new IndexBar.IndexChangeCallback() {
            @Override
            public void onLetterChanged(String letter) {
                // A negative position means the adapter has no item for that letter, and the list
                // is left where it is.
                int position = audioAdapter.positionForLetter(letter);
                if (position >= 0) {
                    // Offset 0 places the letter's first audio at the top of the view.
                    audioLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });
        // The bar follows the letter of the first audio shown.
        audioView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This is -1 when nothing is shown, for example while the audio list is still
                // empty.
                int first = audioLayoutManager.findFirstVisibleItemPosition();
                if (first >= 0) {
                    indexBar.selectLetter(audioAdapter.getLetterAt(first));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are used here, after super.onCreate, so they must be found by the time it
        // returns.
        videoTab.setSelected(true);
        // A stored 1 means the list layout, shown as the display button being selected; the
        // default 0 means the grid.
        displayButton.setSelected(CustomApplication.getPrefInt(AppConstants.keyVideoDisplay, 0) == 1);
        updatePages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The layout choice is saved here, so it is only remembered once the activity is
        // destroyed.
        CustomApplication.putPrefInt(AppConstants.keyVideoDisplay, displayButton.isSelected() ? 1 : 0);
        executor.shutdownNow();
        thumbnailLoader.release();
        unbindService(mediaConnection);
        mediaService = null;
    }

    /**
     * Walks dir and its folders for video and audio files by their type. Hidden folders (caches
     * such as the thumbnails) are skipped.
     */
    private void scanMedia(File dir, List<VideoItem> videoItems, List<AudioItem> audioItems) {
        // listFiles returns null for a folder that cannot be read, which ends this branch without
        // an error.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The dot check applies to files as well as folders, so hidden media files are skipped
            // too.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scanMedia(file, videoItems, audioItems);
                continue;
            }
            // A file whose type starts with neither "video/" nor "audio/" is ignored.
            String mimeType = FileUtils.getMimeType(file);
            if (mimeType.startsWith("video/")) {
                VideoItem video = new VideoItem(file);
                // Passing null means only the duration is read, and no title is set.
                video.setDuration(readDuration(file, null));
                video.parseDate(this);
                videoItems.add(video);
            } else if (mimeType.startsWith("audio/")) {
                AudioItem audio = new AudioItem(file);
                audio.setDuration(readDuration(file, audio));
                audioItems.add(audio);
            }
        }
    }

    /**
     * Returns the duration in ms, 0 when the file cannot be read. An audio item also gets its
     * title, which sets its letter (from the file name when there is no title).
     */
    private long readDuration(File file, AudioItem audio) {
        String title = null;
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                // A duration that does not parse throws NumberFormatException, which the
                // RuntimeException catch handles, leaving 0.
                duration = Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            logError("readDuration", file, e);
        } finally {
            try {
                // The retriever is released in finally, even when setDataSource throws for an
                // unreadable file.
                retriever.release();
            } catch (IOException e) {
                logError("readDuration", e);
            }
        }
        if (audio != null) {
            // The title is set even when it is null, including after a failed read, so the item
            // can fall back to its file name.
            audio.setTitle(title);
        }
        return duration;
    }

    /**
     * Marks the first video of each date and numbers the videos within it, as PhotoActivity does.
     */
    private void markDateHeaders(List<VideoItem> items) {
        // lastDate starts as null, so the first video always opens a group (equals(null) is
        // false). For example, dates A, A, B give indexes 1, 2 and 1, with the first A and the B
        // marked first.
        String lastDate = null;
        for (int i = 0; i < items.size(); i++) {
            VideoItem thisItem = items.get(i);
            if (!thisItem.getDate().equals(lastDate)) {
                thisItem.setFirst(true);
                thisItem.setIndex(1);
                lastDate = thisItem.getDate();
                continue;
            }
            VideoItem lastItem = items.get(i - 1);
            // The previous video loses its last mark whenever the next one shares its date, so
            // within each date only the final video keeps whatever last mark it had.
            lastItem.setLast(false);
            thisItem.setIndex(lastItem.getIndex() + 1);
        }
    }

    private void showMedia(List<VideoItem> videoItems, List<AudioItem> audioItems) {
        // The lists are cleared and refilled rather than replaced, keeping the adapters'
        // references valid; running the scan again would not duplicate items.
        videos.clear();
        videos.addAll(videoItems);
        audios.clear();
        audios.addAll(audioItems);
        // The first audio of each letter carries the header; letters lists those present.
        letters.clear();
        // The first audio seen with each letter becomes its header, so the headers follow the
        // sorted order.
        for (AudioItem audio : audios) {
            if (!letters.contains(audio.getLetter())) {
                audio.setFirst(true);
                letters.add(audio.getLetter());
            }
        }
        // All three adapters are refreshed, because the hidden pages share the same lists.
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        audioAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the audio page or the videos in the chosen layout. The tabs' and the display button's
     * selected states hold the choice (display button selected = list).
     */
    private void updatePages() {
        // For example, video tab plus a selected display button shows only the list; audio hides
        // both video views and the display button.
        boolean audio = audioTab.isSelected();
        boolean list = displayButton.isSelected();
        audioLayout.setVisibility(audio ? View.VISIBLE : View.GONE);
        gridView.setVisibility(!audio && !list ? View.VISIBLE : View.GONE);
        listView.setVisibility(!audio && list ? View.VISIBLE : View.GONE);
        displayButton.setVisibility(audio ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_media_back:
                finish();
                break;
            case R.id.tv_media_video:
            case R.id.tv_media_audio:
                // Setting both tabs every time keeps exactly one of them selected.
                videoTab.setSelected(view == videoTab);
                audioTab.setSelected(view == audioTab);
                updatePages();
                break;
            case R.id.iv_media_display:
                displayButton.setSelected(!displayButton.isSelected());
                updatePages();
                break;
            default:
                break;
        }
    }

    /**
     * Asks to cast audio (2) or video (3), then has MediaService play the tapped file.
     */
    @Override
    public void bindItem(RecyclerView.Adapter source, int position) {
        // Without a link, nothing is requested or played; a toast says so.
        if (!connection.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // A cast mode of -1 gets the same denied message as a refused cast, and nothing is
        // requested.
        if (CastState.castMode == -1) {
            CustomApplication.showToast(R.string.host_denied_func);
            return;
        }
        // Both video adapters share the video list, so the grid adapter looks up either.
        final FileItem item = source == audioAdapter ? audioAdapter.getAudioItem(position) : gridAdapter.getItem(position);
        // A position with no item, such as a header or a stale position, is ignored.
        if (item == null) {
            return;
        }
        // 2 asks for audio casting and 3 for video; playback starts only when the request reports
        // done.
        requestCast(source == audioAdapter ? 2 : 3, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                // If the service is not bound when the request finishes, the tap ends without
                // playing anything.
                if (mediaService != null) {
                    mediaService.play(item);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void monitorCastChange(CastEvent event) {
        // Type 1 (cast denied) shows a toast and then finishes; type 4 (link lost) finishes.
        if (event.getType() == 1) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (event.getType() != 4) {
            // Every other event type is ignored and leaves the activity open.
            return;
        }
        finish();
    }
}
