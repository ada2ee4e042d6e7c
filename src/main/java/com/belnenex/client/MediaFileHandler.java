/*
 * Declares file copy, delete and merge operations, a scale-and-offset transform, next and previous
 * checks, autoplay, repeat and playback-mode settings, and readiness and position queries, with
 * progress reported through a ProgressListener.
 */
package com.belnenex.client;

import com.belnenex.control.listener.ProgressListener;
import java.io.File;

public interface MediaFileHandler {

    void setProgressListener(ProgressListener listener);

    boolean copyFile(File file);

    boolean deleteFile(File file);

    boolean mergeFiles(File current, File previous, File next);

    boolean applyTransform(float scale, float x, float y);



    boolean hasNext();

    boolean hasPrevious();

    boolean setAutoPlay(boolean enabled);

    void setRepeat(boolean enabled);

    boolean setPlaybackMode(int mode);

    boolean isReady();

    int getPosition();

}
