/*
 * Runs on a loader thread each time the loader starts. It deletes each item's file and then swaps
 * items for the list of successes, so callers read the outcome through getItems after the load.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Deletes the given user landscapes' files; getItems then holds those that were deleted.
 */
public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {
    private List<LandscapeInfo> items = new ArrayList<>();

    public DeleteLandscapesLoader(Context context) {
        super(context);
    }

    public void setItems(List<LandscapeInfo> items) {
        this.items = items;
    }

    public List<LandscapeInfo> getItems() {
        return items;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        List<LandscapeInfo> deleted = new ArrayList<>();
        for (LandscapeInfo landscape : items) {
            // Items must be local landscapes, since the path comes from getLocalPath; a file whose
            // delete returns false is left out of the result.
            if (new File(landscape.getLocalPath()).delete()) {
                deleted.add(landscape);
            }
        }
        items = deleted;
        return deleted;
    }
}
