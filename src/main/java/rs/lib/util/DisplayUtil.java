/*
 * Reads the screen's pixel size from the resources' display metrics.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    /**
     * The screen's width and height in pixels, in its current orientation.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Index 0 is the width, index 1 the height: a screen of 1080 by 1920 in portrait gives
        // {1920, 1080} in landscape.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
