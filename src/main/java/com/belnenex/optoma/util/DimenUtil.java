package com.belnenex.optoma.util;

import android.content.Context;

public final class DimenUtil {
    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int toPixels(Context context, float dp) {
        return TimeFormatter.dpToPx(context, dp);
    }
}
