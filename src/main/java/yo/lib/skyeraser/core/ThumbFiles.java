/*
 * Maps each landscape to a PNG file under the app's cache directory.
 */
package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Where landscape thumbnails are kept: one file per landscape in the app's thumb folder.
 */
public class ThumbFiles {
    private final Context context;

    public ThumbFiles(Context context) {
        this.context = context;
    }

    public File getThumbDir() {
        // The system may clear the cache directory, so thumbnails here can vanish.
        return new File(context.getCacheDir(), "thumbs");
    }

    public File getThumbFile(LandscapeInfo landscape) {
        return new File(getThumbDir(), getThumbFileName(landscape));
    }

    public static String getThumbFileName(LandscapeInfo landscape) {
        // Every character other than letters, digits, underscore, dot and hyphen becomes "_": id
        // "a/b c" gives "a_b_c.png".
        return landscape.getId().replaceAll("[^\\w.-]", "_") + ".png";
    }
}
