/*
 * Browses local photo albums and opens a tapped photo in ImageActivity after a cast request. The
 * cast manager delivers albums to onAlbumsLoaded, which fills the album drop-down, counts the
 * images in each album and loads the first camera album. loadAlbum lists an album's image files,
 * sorts them by date, marks date groups, and refills one shared photos list that backs both the
 * grid and the list adapter. The display button switches between grid and list, and that choice is
 * saved in preferences on destroy and restored in onCreate. The album panel's open state is held
 * in the title view's selected flag, which toggleAlbumPanel, onClick and onBackPressed all read or
 * set.
 */
package com.belnenex.optoma.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.belnenex.optoma.adapter.AlbumAdapter;
import com.belnenex.optoma.adapter.PhotoGridAdapter;
import com.belnenex.optoma.adapter.PhotoListAdapter;
import com.belnenex.optoma.bean.AlbumItem;
import com.belnenex.optoma.bean.PhotoItem;
import com.belnenex.optoma.cache.CastManager;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.listener.ViewHolderBinder;
import com.belnenex.optoma.sort.FileDateComparator;
import com.belnenex.optoma.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PhotoActivity extends BaseActivity implements ViewHolderBinder, CastManager.CastSessionCallback {
    private ImageView displayButton;
    private RecyclerView gridView;
    private ListView albumList;
    private LinearLayout albumContainer;
    private LinearLayout gridContainer;
    private RecyclerView listView;

    private AlbumAdapter albumAdapter;
    private TextView titleView;
    /**
     * Both adapters wrap this one list, so loadAlbum changes it in place and then notifies each
     * adapter.
     */
    private List<PhotoItem> photos;
    private PhotoGridAdapter gridAdapter;
    private PhotoListAdapter listAdapter;
    private CastManager castManager;
    private PlayerController connection;

    private void loadAlbum(AlbumItem album) {
        List<PhotoItem> items = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory. That case leaves the
        // album empty.
        File[] files = album.getFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return FileUtils.isImageFile(pathname);
            }
        });
        if (files != null && files.length != 0) {
            for (File file : files) {
                PhotoItem photo = new PhotoItem(file);
                photo.parseDate(this);
                items.add(photo);
            }
        }
        // markDateHeaders groups only adjacent items with equal dates, so it depends on this sort
        // running first.
        Collections.sort(items, new FileDateComparator());

        markDateHeaders(items);

        logInfo("listPhotos", items.size(), items);
        photos.clear();
        photos.addAll(items);
        // Both views are notified because they show the same list.
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        titleView.setText(album.getInfo());
        // Refreshes the album list after the selection changes, since onItemClick sets the
        // selected index just before calling this.
        albumAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    private void toggleAlbumPanel(boolean show) {
        if (show) {
            getDrawable(R.drawable.ic_show_hide);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hide_pressed, 0);
            albumContainer.setVisibility(View.VISIBLE);
            // Y scales from 0 to 1 about the default top-left pivot, so the list grows downward.
            // fillBefore shows the collapsed state before the animation starts.
            final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            animation.setDuration(AppConstants.albumAnimationMs);
            animation.setFillBefore(true);
            albumList.startAnimation(animation);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            // fillAfter keeps the list collapsed after the animation ends. The container is hidden
            // after the same duration, so it disappears just as the shrink finishes.
            final ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
            animation.setDuration(AppConstants.albumAnimationMs);
            animation.setFillAfter(true);
            albumList.startAnimation(animation);
            albumList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumContainer.setVisibility(View.GONE);
                }
            }, AppConstants.albumAnimationMs);
        }
        // This selected flag is the panel's open state. onBackPressed and the title click read it.
        titleView.setSelected(show);
    }

    private void countPhotos(List<AlbumItem> albums) {
        for (AlbumItem albumItem: albums) {
            File[] photoFiles = albumItem.getFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return FileUtils.isImageFile(pathname);
                }
            });
            // An album whose listing fails keeps whatever photo count it already had.
            if (photoFiles == null) {
                continue;
            }
            albumItem.setPhotoCount(photoFiles.length);
        }
    }

    private void setListMode(boolean listMode) {
        // The button's selected state is the list-mode flag. onClick flips it, and onDestroy saves
        // it.
        displayButton.setSelected(listMode);
        if (listMode) {
            listView.setVisibility(View.VISIBLE);
            gridContainer.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            gridContainer.setVisibility(View.VISIBLE);
        }
    }

    // Marks the first photo of each date and numbers the photos within that date
    private void markDateHeaders(List<PhotoItem> items) {
        // Starting from null makes the first item open a group, provided its date is not null. A
        // null date would throw on equals.
        String lastDate = null;
        for (int i = 0; i < items.size(); i++) {
            PhotoItem thisItem = items.get(i);
            String thisDate = thisItem.getDate();
            if (!thisDate.equals(lastDate)) {
                thisItem.setFirst(true);
                thisItem.setIndex(1);
                lastDate = thisDate;
                continue;
            }
            // Example with dates A, A, B: item 0 is first with index 1, item 1 clears item 0's
            // last flag and gets index 2, and item 2 is first with index 1. Only the previous
            // item's last flag is touched, so the last item of each date keeps the value it
            // already had.
            PhotoItem lastItem = items.get(i - 1);
            lastItem.setLast(false);
            thisItem.setIndex(lastItem.getIndex() + 1);
        }
    }

    @Subscribe
    public void monitorCastChange(CastEvent event) {
        // Type 1 shows a toast and then falls through to finish, type 4 finishes at once, and any
        // other type is ignored.
        if (event.getType() == 1) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (event.getType() != 4) {
            return;
        }
        finish();
    }

    @Override
    protected void initData() {
        castManager = CastManager.getInstance();
        // The listener is registered before loading, so onAlbumsLoaded receives the result.
        castManager.setListener(this);
        castManager.loadAlbums(this);

        connection = ControlHub.getInstance(this).getController();

        // The list is created empty here and filled by loadAlbum once the albums arrive.
        photos = new ArrayList<>();
        gridAdapter = new PhotoGridAdapter(this, photos);
        listAdapter = new PhotoListAdapter(this, photos);
        gridAdapter.setOnItemClickListener(this);
        listAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void initListeners() {
        displayButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        albumContainer.setOnClickListener(this);

        // The grid shows four photos per row.
        gridView.setLayoutManager(new GridLayoutManager(this, 4));
        gridView.setAdapter(gridAdapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.tv_photo_title);
        displayButton = findViewById(R.id.iv_photo_display);
        gridView = findViewById(R.id.rv_photo_grid);
        listView = findViewById(R.id.rv_photo_list);
        albumList = findViewById(R.id.lv_photo_album);
        gridContainer = findViewById(R.id.ll_photo_grid);
        albumContainer = findViewById(R.id.ll_photo_album);

        findViewById(R.id.iv_photo_back).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo;
    }

    @Override
    public void onBackPressed() {
        // When the album panel is open, back closes it instead of leaving the screen.
        if (titleView.isSelected()) {
            toggleAlbumPanel(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo_back:
                finish();
                break;
            case R.id.iv_photo_display:
                // The panel is closed before the display mode flips between grid and list.
                toggleAlbumPanel(false);
                setListMode(!displayButton.isSelected());
                break;
            case R.id.tv_photo_title:
                toggleAlbumPanel(!titleView.isSelected());
                break;
            // A tap on the panel's container also closes it.
            case R.id.ll_photo_album:
                toggleAlbumPanel(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void bindItem(final RecyclerView.Adapter source, final int position) {
        if (!connection.isConnected()) {
            CustomApplication.showToast(R.string.device_not_connected);
            return;
        }
        // The photo opens only in this callback, after the cast request for type 1 completes.
        requestCast(1, new CallbackHolder.Callback() {
            @Override
            public void onDone() {
                if (source == gridAdapter || source == listAdapter) {
                    // Both adapters wrap the same photos list, so a position from either source is
                    // looked up through gridAdapter.
                    final PhotoItem item = gridAdapter.getItem(position);
                    if (item == null) {
                        return;
                    }
                    Intent intent = new Intent(PhotoActivity.this, ImageActivity.class);
                    intent.putExtra(AppConstants.extraPhotoPath, item.getFile().getParent());
                    // The index is the position in the date-sorted photos list, not in the raw
                    // directory listing.
                    intent.putExtra(AppConstants.extraPhotoIndex, position);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved mode, with grid as the default. This relies on displayButton being
        // assigned during super.onCreate.
        setListMode(CustomApplication.getPrefBoolean(AppConstants.keyPhotoDisplay, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the current grid or list mode for the next visit.
        CustomApplication.putPrefBoolean(AppConstants.keyPhotoDisplay, displayButton.isSelected());
        if (castManager != null) {
            castManager.cancelAlbums();
            castManager = null;
        }
    }

    @Override
    public void onAlbumsLoaded(List<AlbumItem> albums) {
        albumAdapter = new AlbumAdapter(this, albums);
        albumList.setAdapter(albumAdapter);
        countPhotos(albums);
        // Only the first camera album is loaded. With none, the photo views stay empty until the
        // user picks an album.
        for (AlbumItem album: albums) {
            if (!album.isCamera()) {
                continue;
            }
            loadAlbum(album);
            break;
        }
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                toggleAlbumPanel(false);
                final AlbumItem album = albumAdapter.getAlbumItem(position);
                // The selected index is set before loadAlbum, which notifies albumAdapter after
                // loading.
                albumAdapter.setSelectedIndex(position);
                loadAlbum(album);
            }
        });
    }

}
