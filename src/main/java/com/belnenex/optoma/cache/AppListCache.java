/*
 * Fetches a serialized app list from the controller, keeps it in a cache file, and decodes it into
 * AppItem objects for one registered callback. load and loadFromFile queue work on a single
 * background thread, and both pass raw bytes into parseAppItems, which fills the shared appItems
 * list and posts the outcome to the main thread. load also writes each received frame to disk, so
 * hasCacheFile and loadFromFile can later serve the same bytes without the controller. A result
 * reaches only the callback that is set at the moment it runs on the main thread.
 */
package com.belnenex.optoma.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.optoma.bean.AppItem;
import com.belnenex.optoma.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListCache {

    /**
     * Set and cleared by callers; each posted result reads it only when its runnable runs on the
     * main thread, so a callback cleared before then receives nothing.
     */
    private ResultCallback callback;
    // Get the mainHandler to make sure callback performed on the ui thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reassigned on every load call before the task is queued; the queued task reads the field
     * when it runs.
     */
    private PlayerController client;
    /**
     * One worker thread: load and loadFromFile tasks run one at a time in submission order, so
     * parseAppItems never overlaps with itself.
     */
    private ExecutorService executor;
    /**
     * Reused across parses: it is cleared at the start of each parse and on failure, and on
     * success it is handed to the callback itself.
     */
    private List<AppItem> appItems;

    private AppListCache() {
        executor = Executors.newSingleThreadExecutor();
        appItems = new ArrayList<>();
    }

    /**
     * Builds an int from four bytes starting at offset, lowest byte first; masking with 0xff stops
     * negative bytes from sign-extending. Example: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
     * The caller must make sure offset + 3 is in range.
     */
    public static int readLittleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset + 3] & 0xff) << Byte.SIZE * 3 |
                (bytes[offset + 2] & 0xff) << Byte.SIZE * 2 |
                (bytes[offset + 1] & 0xff) << Byte.SIZE * 1 |
                (bytes[offset] & 0xff);
    }

    /**
     * Comparing against data.length - offset avoids int overflow of offset + count. Example: with
     * length 10, offset 8 and count 4, 4 > 2, so it throws; a negative length read from the data
     * also throws.
     */
    private static void checkRange(byte[] data, int offset, int count) {
        if (count < 0 || offset < 0 || count > data.length - offset) {
            throw new IndexOutOfBoundsException("Field exceeds data bounds");
        }
    }

    /**
     * The holder class loads only on the first getInstance call, and JVM class initialization
     * creates exactly one instance without explicit locking.
     */
    private static class SingletonHolder {
        private static AppListCache INSTANCE = new AppListCache();
    }

    public static AppListCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Decodes a four-byte header followed by records of five length-prefixed fields (name,
     * package, version name, version code, icon), then posts the outcome to the main thread. A
     * null buffer reports failure; any out-of-range length aborts the whole parse, discards the
     * items read so far and reports failure.
     */
    private void parseAppItems(byte[] data) {
        if (data == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            });
        } else {
            AppItem tmpAppItem;
            appItems.clear();
            int len, startIndex = 0;
            try {
                checkRange(data, startIndex, 4);
                // The header value is compared with the absolute read position, so it marks where
                // records end, counted from the buffer start and including these four bytes; a
                // value of 4 yields an empty list.
                len = readLittleEndianInt(data, startIndex);
                startIndex += 4;
                // Each entry is a sequence of length-prefixed fields
                while (startIndex < len) {
                    tmpAppItem = new AppItem();
                    checkRange(data, startIndex, 4);
                    int appNameLen = readLittleEndianInt(data, startIndex);
                    startIndex += 4;
                    checkRange(data, startIndex, appNameLen);
                    byte[] appNameBytes = new byte[appNameLen];
                    System.arraycopy(data, startIndex, appNameBytes, 0, appNameLen);
                    startIndex += appNameLen;
                    // new String(byte[]) decodes with the platform default charset.
                    tmpAppItem.setAppName(new String(appNameBytes));

                    checkRange(data, startIndex, 4);
                    int appPkgNameLen = readLittleEndianInt(data, startIndex);
                    startIndex += 4;
                    checkRange(data, startIndex, appPkgNameLen);
                    byte[] appPkgNameBytes = new byte[appPkgNameLen];
                    System.arraycopy(data, startIndex, appPkgNameBytes, 0, appPkgNameLen);
                    startIndex += appPkgNameLen;
                    tmpAppItem.setPackageName(new String(appPkgNameBytes));

                    checkRange(data, startIndex, 4);
                    int appVerNameLen = readLittleEndianInt(data, startIndex);
                    startIndex += 4;
                    checkRange(data, startIndex, appVerNameLen);
                    byte[] appVerNameBytes = new byte[appVerNameLen];
                    System.arraycopy(data, startIndex, appVerNameBytes, 0, appVerNameLen);
                    startIndex += appVerNameLen;
                    tmpAppItem.setVersionName(new String(appVerNameBytes));

                    checkRange(data, startIndex, 4);
                    int verCodeLen = readLittleEndianInt(data, startIndex);
                    startIndex += 4;
                    // The version code is read as a four-byte int from the start of its field, so
                    // the field must hold at least four bytes; any extra bytes are skipped by
                    // advancing verCodeLen.
                    checkRange(data, startIndex, 4);
                    checkRange(data, startIndex, verCodeLen);
                    tmpAppItem.setVersionCode(readLittleEndianInt(data, startIndex));
                    startIndex += verCodeLen;

                    checkRange(data, startIndex, 4);
                    int appIconLen = readLittleEndianInt(data, startIndex);
                    startIndex += 4;
                    checkRange(data, startIndex, appIconLen);
                    byte[] appIconBytes = new byte[appIconLen];
                    System.arraycopy(data, startIndex, appIconBytes, 0, appIconLen);
                    startIndex += appIconLen;
                    // Icon bytes are stored raw, without decoding.
                    tmpAppItem.setAppIcon(appIconBytes);

                    appItems.add(tmpAppItem);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                appItems.clear();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, null);
                        }
                    }
                });
                return;
            }
            // The callback gets the cache's own list; a later parse clears and refills that same
            // list.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(true, appItems);
                    }
                }
            });
        }
    }

    /**
     * Creates missing parent directories first. Returns true only when the write finished without
     * IOException; a failed write deletes the partial file so hasCacheFile does not report it. An
     * error while closing is logged but does not change the result.
     */
    private boolean saveToFile(byte[] data) {
        boolean res = false;
        File localFile = new File(AppConstants.appListCacheDir);
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(localFile);
            fos.write(data);
            res = true;
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        if (!res && localFile.exists()) {
            localFile.delete();
        }
        return res;
    }

    /**
     * On the worker thread it calls captureFrame up to three times, stopping at the first non-null
     * frame. A received frame is saved to the cache file, the save result is logged, and then the
     * frame is parsed; if all three attempts return null, parseAppItems(null) reports failure.
     */
    public void load(Context context) {
        client = ControlHub.getInstance(context).getController();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] frame = null;
                for (int retry = 0; retry < 3; retry++) {
                    frame = client.captureFrame();
                    if (frame != null) {
                        break;
                    }
                }
                if (frame != null) {
                    log("saveToFile", saveToFile(frame));
                }
                parseAppItems(frame);
            }
        });
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void log(Object... args) {
        Logger.log(args);
    }

    /**
     * Checks only that the path exists, not that its contents parse.
     */
    public boolean hasCacheFile() {
        return new File(AppConstants.appListCacheDir).exists();
    }

    /**
     * Reads the whole cache file on the worker thread and parses it just like a freshly captured
     * frame. A missing or unreadable file raises IOException, which becomes a failed result
     * through parseAppItems(null).
     */
    public void loadFromFile() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(AppConstants.appListCacheDir);
                byte[] buffer;
                FileInputStream fileInputStream = null;
                try {
                    // File.length gives 0 for a missing file, and opening the stream on the next
                    // line then throws FileNotFoundException.
                    buffer = new byte[(int) file.length()];
                    fileInputStream = new FileInputStream(file);
                    fileInputStream.read(buffer, 0, buffer.length);
                    parseAppItems(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                    parseAppItems(null);
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Results already posted but not yet run are dropped, because each runnable checks the field
     * when it runs.
     */
    public void clearCallback() {
        if (callback != null) {
            callback = null;
        }
    }

    /**
     * isSuccess false always comes with null items; true comes with the parsed list, which may be
     * empty.
     */
    public interface ResultCallback {
        void onResult(boolean isSuccess, List<AppItem> items);
    }

}
