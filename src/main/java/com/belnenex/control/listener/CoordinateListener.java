/*
 * Receives a position as x and y floats together with a recording mode int.
 */
package com.belnenex.control.listener;

public interface CoordinateListener {

    void onPositionChanged(int recordingMode, float x, float y);

}
