package com.belnenex.optoma.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The upload ring: a CircleBar whose progress is given in percent (0 to 100) rather than degrees.
 */
public class ProgressCircle extends CircleBar {

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example, 25 sweeps 90 degrees.
     */
    @Override
    public void setProgress(int progress) {
        super.setProgress(progress * 360 / 100);
    }
}
