/*
 * Converts density-independent pixels to whole pixels.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class LayoutUtils {
    public static int convertDipToPixels(Context context, float dip) {
        // Rounds to the nearest pixel: 10 dip at density 1.5 gives 15, and 3 dip gives 4.5,
        // rounded up to 5.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
