package com.belnenex.client;

import com.belnenex.control.listener.ProgressListener;
import java.io.File;

/**
 * ControlHub.getMediaFileHandler returns this, backed by the shared player controller object.
 */
public interface MediaFileHandler {

    void setProgressListener(ProgressListener listener);

    boolean copyFile(File file);

    boolean deleteFile(File file);

    boolean mergeFiles(File first, File second, File target);

    boolean applyTransform(float x, float y, float z);



    boolean hasNext();

    boolean hasPrevious();

    boolean setAutoPlay(boolean enabled);

    void setRepeat(boolean enabled);

    boolean setPlaybackMode(int mode);

    boolean isReady();

    int getPosition();

}
