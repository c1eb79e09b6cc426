/*
 * Singleton that reads display metrics from the context it was first created with, to give an
 * orientation-dependent screen length and dp-to-pixel conversion.
 */
package com.test.callpolice.display;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * 显示帮助类
 */

public class DisplayHelper {
    private static DisplayHelper instance = null;
    private Context context;

    private DisplayHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static DisplayHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DisplayHelper.class) {
                if (instance == null) {
                    instance = new DisplayHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 横屏时返回屏幕高度，竖屏时返回屏幕宽度，其他情况返回0
     */
    public int getScreenLength() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = 0;
        int screenHeight = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = dm.heightPixels;
            return screenHeight;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = dm.widthPixels;
            return screenWidth;
        }
        return 0;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(float dpValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the truncating cast rounds to the nearest pixel: 3 dp at density 1.5
        // gives 4.5, plus 0.5 is 5.0, so 5 px instead of 4.
        return (int) (dpValue * dm.density + 0.5f);
    }

}
