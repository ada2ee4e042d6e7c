package com.belnenex.optoma.util;

import android.content.Context;

public final class DimenUtil {
    /**
     * Converts dp to pixels, rounded to the nearest pixel: 10 dp at density 2 gives 20 px.
     */
    public static int toPixels(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
