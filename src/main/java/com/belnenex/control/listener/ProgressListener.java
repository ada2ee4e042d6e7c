/*
 * Reports progress as current out of total for a mode, or a failure with its exception.
 */
package com.belnenex.control.listener;

public interface ProgressListener {

    void onProgress(int mode, int current, int total);

    void onFailure(Exception e);

}
