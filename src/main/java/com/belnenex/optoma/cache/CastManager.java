/*
 * Scans external storage for albums, documents or packages in the background and hands each result
 * list to the listener of its kind. A caller first registers a listener through the matching
 * setListener overload and then calls the load method. That method takes a new load number, walks
 * the folder tree on the executor, builds and sorts the items, and posts the list to the main
 * thread. There the list is delivered only if its number is still current and a listener is set.
 * Cancelling clears the listener, so setListener must be called again before the next load can
 * deliver.
 */
package com.belnenex.optoma.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.AppConstants;
import com.belnenex.optoma.bean.AlbumItem;
import com.belnenex.optoma.bean.DocumentItem;
import com.belnenex.optoma.bean.PackageItem;
import com.belnenex.optoma.sort.AlbumComparator;
import com.belnenex.optoma.sort.FileDateComparator;
import com.belnenex.optoma.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the albums, documents and packages on the phone's external storage. Scans run one at a
 * time on a single background thread, skipping hidden folders, and results are delivered on the
 * main thread. A cancelled or released load delivers nothing.
 */
public class CastManager {

    /**
     * A folder never reaches these filters, because scan checks isDirectory first and only hands
     * plain files to accept.
     */
    private static final FileFilter IMAGES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return FileUtils.isImageFile(file);
        }
    };

    private static final FileFilter DOCUMENTS = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return FileUtils.isDocumentFile(file);
        }
    };

    private static final FileFilter PACKAGES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return FileUtils.isApkFile(file);
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, a second load queues behind the running scan instead of walking
     * storage at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private CastSessionCallback albumCallback;
    private CastStateListener documentListener;
    private CastSessionListener packageListener;

    /**
     * Each load takes the next number and a cancel moves it on, so only the latest load that was
     * not cancelled delivers. Read and written on the main thread only.
     */
    private int albumLoad;
    private int documentLoad;
    private int packageLoad;

    private CastManager() {
    }

    private static class SingletonHolder {
        private static final CastManager INSTANCE = new CastManager();
    }

    public static CastManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The three overloads are told apart only by the listener type, so a bare null argument does
     * not compile.
     */
    public void setListener(CastSessionCallback callback) {
        this.albumCallback = callback;
    }

    public void setListener(CastStateListener listener) {
        this.documentListener = listener;
    }

    public void setListener(CastSessionListener listener) {
        this.packageListener = listener;
    }

    /**
     * Every folder holding at least one image is an album, camera albums first. Photo counts are
     * left to the receiver of the list.
     */
    public void loadAlbums(Context context) {
        // Two quick calls take numbers 1 and 2; when the first result posts, albumLoad is already
        // 2, so only the second list is delivered.
        final int load = ++albumLoad;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The LinkedHashSet keeps one entry per folder however many images it holds, and
                // keeps the order in which folders were found until the sort.
                Set<String> folders = new LinkedHashSet<>();
                for (File image : scan(IMAGES)) {
                    folders.add(image.getParent());
                }
                final List<AlbumItem> albums = new ArrayList<>();
                for (String folder : folders) {
                    albums.add(new AlbumItem(folder));
                }
                Collections.sort(albums, new AlbumComparator());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks run on the main thread when the post runs, not when the scan
                        // finished.
                        if (load == albumLoad && albumCallback != null) {
                            albumCallback.onAlbumsLoaded(albums);
                        }
                    }
                });
            }
        });
    }

    public void cancelAlbums() {
        albumLoad++;
        // Because the callback is cleared, a later loadAlbums delivers nothing until setListener
        // is called again.
        albumCallback = null;
    }

    /**
     * Documents come newest first, each marked first or last of its date.
     */
    public void load(Context context) {
        // The task holds the application context, so it keeps no reference to the activity that
        // was passed in.
        final Context appContext = context.getApplicationContext();
        final int load = ++documentLoad;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<DocumentItem> documents = new ArrayList<>();
                for (File file : scan(DOCUMENTS)) {
                    DocumentItem document = new DocumentItem(file);
                    // The date is set before sorting because the first and last marking below
                    // compares these date strings.
                    document.parseDate(appContext);
                    documents.add(document);
                }
                Collections.sort(documents, new FileDateComparator());
                // The marking relies on equal dates sitting next to each other after the sort. For
                // example, dates today, today, yesterday give first flags true, false, true and
                // last flags false, true, true.
                for (int i = 0; i < documents.size(); i++) {
                    String date = documents.get(i).getDate();
                    documents.get(i).setFirst(i == 0 || !date.equals(documents.get(i - 1).getDate()));
                    documents.get(i).setLast(i == documents.size() - 1 || !date.equals(documents.get(i + 1).getDate()));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == documentLoad && documentListener != null) {
                            documentListener.showDocuments(documents);
                        }
                    }
                });
            }
        });
    }

    public void release() {
        // Only the document load is cancelled; album and package loads keep running.
        documentLoad++;
        documentListener = null;
    }

    /**
     * APK files come newest first, each marked first or last of its date.
     */
    public void loadPackages(Context context) {
        final Context appContext = context.getApplicationContext();
        final int load = ++packageLoad;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<PackageItem> packages = new ArrayList<>();
                for (File file : scan(PACKAGES)) {
                    PackageItem item = new PackageItem(file);
                    item.parseDate(appContext);
                    packages.add(item);
                }
                Collections.sort(packages, new FileDateComparator());
                // This uses the same adjacent-date marking as the document loop.
                for (int i = 0; i < packages.size(); i++) {
                    String date = packages.get(i).getDate();
                    packages.get(i).setFirst(i == 0 || !date.equals(packages.get(i - 1).getDate()));
                    packages.get(i).setLast(i == packages.size() - 1 || !date.equals(packages.get(i + 1).getDate()));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == packageLoad && packageListener != null) {
                            packageListener.onPackagesLoaded(packages);
                        }
                    }
                });
            }
        });
    }

    public void cancelPackages() {
        packageLoad++;
        packageListener = null;
    }

    /**
     * The walk starts at AppConstants.externalStorageRoot and goes depth first, so files come in
     * the order that listFiles returns them.
     */
    private static List<File> scan(FileFilter filter) {
        List<File> found = new ArrayList<>();
        scan(new File(AppConstants.externalStorageRoot), filter, found);
        return found;
    }

    private static void scan(File dir, FileFilter filter, List<File> found) {
        // listFiles gives null for an unreadable folder, which is skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Only folders are checked for hidden; a hidden file still goes to the filter.
                if (!file.isHidden()) {
                    scan(file, filter, found);
                }
            } else if (filter.accept(file)) {
                found.add(file);
            }
        }
    }

    public interface CastSessionCallback {
        void onAlbumsLoaded(List<AlbumItem> albums);
    }

    public interface CastStateListener {
        void showDocuments(List<DocumentItem> documents);
    }

    public interface CastSessionListener {
        void onPackagesLoaded(List<PackageItem> packages);
    }
}
