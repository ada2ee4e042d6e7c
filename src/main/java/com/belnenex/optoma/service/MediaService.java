package com.belnenex.optoma.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belnenex.client.ControlHub;
import com.belnenex.client.status.DeviceStatus;
import com.belnenex.control.device.Device;
import com.belnenex.control.listener.DeviceListener;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.FileItem;
import com.belnenex.optoma.listener.StateListener;
import com.belnenex.optoma.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's videos and audio on the receiver. play uploads the file through the
 * controller and the receiver plays it once it has arrived; stopPlayback stops it there.
 * MainActivity and MediaActivity bind to it.
 */
public class MediaService extends Service {
    private final MediaBinder binder = new MediaBinder();
    private final List<StateListener> listeners = new ArrayList<>();
    // Set only when the receiver has taken the file, so it is what the receiver plays.
    private volatile FileItem playing;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the file to the receiver to play. A failed upload shows a toast and leaves the
     * playing item as it was.
     */
    public void play(final FileItem item) {
        ControlHub.getInstance(this).getController().uploadFile(item.getPathName(), item.getTitle(),
                new DeviceListener() {
                    @Override
                    public void onDeviceFound(Device device) {
                        Logger.info("MediaService", "playing", item);
                        playing = item;
                    }

                    @Override
                    public void onStatusChanged(DeviceStatus status) {
                        Logger.error("MediaService", "play failed", item, status);
                        CustomApplication.showToast(R.string.document_upload_failed);
                    }
                });
    }

    /**
     * Stops item on the receiver, or whatever plays there when item is null. Nothing happens when
     * that is not what plays. With notify, every registered listener hears of the stop.
     */
    public void stopPlayback(FileItem item, boolean notify) {
        if (playing == null || (item != null && !item.equals(playing))) {
            return;
        }
        playing = null;
        ControlHub.getInstance(this).getMediaFileHandler().hasNext();
        if (notify) {
            for (StateListener listener : new ArrayList<>(listeners)) {
                listener.onStateChanged();
            }
        }
    }

    public class MediaBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }
}
