package com.belnenex.optoma.sort;

import com.belnenex.AppConstants;
import com.belnenex.optoma.util.FileUtils;

import java.io.File;

/**
 * Prepares, at application start, the folders the app caches into.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the video thumbnail folder and the folder that holds the app list cache file.
     * appListCacheDir names the cache file itself, so only its parent is made: a folder at that
     * path would stop AppListCache from writing the file. Without storage access the folders are
     * not made, and the writers make them later.
     */
    public void init() {
        FileUtils.ensureDirectory(AppConstants.videoCacheDir);
        FileUtils.ensureDirectory(new File(AppConstants.appListCacheDir).getParent());
    }
}
