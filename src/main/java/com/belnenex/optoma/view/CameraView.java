/*
 * Turns pinch gestures into steps through a list of camera zoom ratios. The owner supplies the
 * ratio list, the current index and whether zoom is supported; setZoomRatios takes the first and
 * last entries as min and max and resets the running ratio to the min. Each scale event multiplies
 * the running ratio, snaps it to the nearest list entry, and calls the callback only when that
 * nearest index changes. When zoom is unsupported, touches go to the plain SurfaceView handling.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.belnenex.optoma.util.Logger;

import java.util.List;

public class CameraView extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener {
    private boolean debug = false;

    private ZoomChangeCallback zoomCallback;

    /**
     * Pinches are handled from the start until setZoomSupported(false) is called.
     */
    private boolean zoomSupported = true;

    private int maxZoom;

    private int minZoom;

    private int zoomIndex;

    /**
     * Running ratio, in the same units as the list entries; zoomIndex is derived from it.
     */
    private float zoomRatio;

    private List<Integer> zoomRatios;

    private ScaleGestureDetector scaleGestureDetector;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetector(context);
    }

    private void initDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    private float clampZoom(float ratio) {
        // Example: with min 100 and max 400, 450 becomes 400, 80 becomes 100, and 250 stays 250.
        return ratio > maxZoom ? maxZoom : (ratio < minZoom ? minZoom : ratio);
    }

    public void log(Object... args) {
        if (debug) {
            Logger.write(args);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // The pinch factor scales the current ratio, then it is clamped. Example: 100 × 1.5 = 150.
        // The ratio keeps its fraction, so a slow pinch of 100 × 1.009 still grows to 100.9.
        float ratio = clampZoom(zoomRatio * factor);
        log("onScale: scaleFactor = " + factor + ", zoomRatio = " + ratio);
        // Once the ratio is clamped at a limit, pinching further that way leaves it unchanged and
        // skips the search.
        if (ratio != zoomRatio) {
            zoomRatio = ratio;
            int i = 0;
            float delta = Float.MAX_VALUE;
            int index = 0;
            // Linear nearest-entry search. On a tie the earlier index wins, because only a
            // strictly smaller distance replaces it. Example: for list 100, 150, 200 and ratio
            // 130, the distances are 30, 20, 70, giving index 1.
            while (i < zoomRatios.size()) {
                float distance = Math.abs(zoomRatios.get(i) - zoomRatio);
                if (distance < delta) {
                    delta = distance;
                    index = i;
                }
                i++;
            }
            log("onScale: zoomIndex = " + index + ", mZoomIndex = " + zoomIndex);
            if (index != zoomIndex) {
                zoomIndex = index;
                if (zoomCallback != null) {
                    // The callback gets the new index and the running ratio rounded, which can
                    // differ from the entry at that index, for example index 1 with zoom 130.
                    zoomCallback.onZoomChanged(zoomIndex, Math.round(zoomRatio));
                }
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true is required for the detector to send onScale events for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !zoomSupported ? super.onTouchEvent(event) : scaleGestureDetector.onTouchEvent(event);
    }

    public void setZoomChangeCallback(ZoomChangeCallback callback) {
        zoomCallback = callback;
    }

    public void setZoomIndex(int index) {
        // Only the index changes here; zoomRatio is not moved to the matching entry, so the next
        // pinch still starts from the running ratio.
        zoomIndex = index;
    }

    public void setZoomRatios(List<Integer> list) {
        zoomRatios = list;
        // An empty list leaves the previous min, max and running ratio as they were.
        if (zoomSupported && !zoomRatios.isEmpty()) {
            minZoom = zoomRatios.get(0);
            maxZoom = zoomRatios.get(zoomRatios.size() - 1);
            zoomRatio = minZoom;
        }
        log("setZoomRatios", zoomRatios, minZoom, maxZoom);
    }

    public void setZoomSupported(boolean supported) {
        log("isZoomSupported", supported);
        zoomSupported = supported;
    }


    public interface ZoomChangeCallback {
        void onZoomChanged(int index, int zoom);
    }
}
