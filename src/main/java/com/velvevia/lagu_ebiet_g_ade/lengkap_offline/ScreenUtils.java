package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * 600dp is the smallest width Android's own resources treat as a tablet.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
