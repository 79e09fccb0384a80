/*
 * Reads the user-landscapes folder on a loader thread whenever the loader starts, and makes a
 * LandscapeInfo for every plain file whatever its extension.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Lists the user's landscapes: the picture files in the user-landscapes folder, by name.
 */
public class UserLandscapeInfoLoader extends AsyncTaskLoader<List<LandscapeInfo>> {
    public UserLandscapeInfoLoader(Context context) {
        super(context);
    }

    public static File getDirectory() {
        // The folder sits at the root of external storage, and the tests write their pictures here
        // too.
        return new File(Environment.getExternalStorageDirectory(), "Landscapes");
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<LandscapeInfo> loadInBackground() {
        List<LandscapeInfo> landscapes = new ArrayList<>();
        File[] files = getDirectory().listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that yields an empty
        // list.
        if (files != null) {
            // File sorts by path string, case-sensitively on Unix, so Zebra comes before apple.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    landscapes.add(new LandscapeInfo(file));
                }
            }
        }
        return landscapes;
    }
}
