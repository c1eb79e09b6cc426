package com.test.callpolice.utils;

import android.content.Context;

/**
 * Unit conversion.
 */
public class DensityUtil {

    /**
     * Pixels to sp, rounded to the nearest whole sp.
     */
    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
