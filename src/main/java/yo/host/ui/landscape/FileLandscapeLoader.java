/*
 * Holds an activity, the landscape now shown and a listener; of its methods only load acts on
 * them, and only in mode 3, where it asks the system for an image.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens landscapes from files. In mode 3 load() opens the picture picker, whose result comes back
 * to the activity with request code 3.
 */
public class FileLandscapeLoader {
    public interface Listener {
    }

    public int mode;
    private Activity activity;
    private String source;
    private Listener listener;

    public FileLandscapeLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The file landscape that is shown now.
     */
    public void setSource(String landscapeId) {
        source = landscapeId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        // Any other mode leaves load doing nothing.
        if (mode == 3) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 3);
        }
    }

    public void release() {
        // Drops the activity reference so the loader no longer holds it.
        activity = null;
    }
}
