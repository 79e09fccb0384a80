/*
 * Builds the organizer's result intent and keeps the ids of chosen landscapes, most recent first,
 * in the options under "landscape_list". setup must hand it the activity before any call that sets
 * a result, finishes or starts the editor. It also keeps the flag for pointing out the gallery and
 * camera buttons, and changeEvent fires whenever the saved list changes.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import rs.lib.event.EventDispatcher;
import yo.host.model.options.GeneralOptions;
import yo.lib.skyeraser.activity.SkyEraserActivity;

/**
 * The organizer's choice, which it returns as its result, and the landscapes chosen before.
 */
public class LandscapeSelector {
    /**
     * Package-visible so ThumbnailListController saves its removals under the same key.
     */
    static final String LANDSCAPE_LIST = "landscape_list";
    private static final String DISCOVERY_PENDING = "gallery_and_camera_discovery_pending";

    public EventDispatcher changeEvent = new EventDispatcher();
    private Activity activity;
    private String selectedId;
    private boolean showPreview;
    private boolean defaultSelected;
    /**
     * Read once at construction, so Host must already exist; later writes go through putList.
     */
    private final List<String> landscapeList = GeneralOptions.getList(LANDSCAPE_LIST);

    public void setup(Activity activity) {
        this.activity = activity;
    }

    /**
     * null stands for the location's default landscape.
     */
    public void setSelectedId(String landscapeId) {
        selectedId = landscapeId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setShowPreview(boolean value) {
        showPreview = value;
    }

    public void setDefaultSelected(boolean value) {
        defaultSelected = value;
    }

    /**
     * Makes the landscape the organizer's result, lists it first among those chosen before, and
     * closes the organizer.
     */
    public void selectLandscape(String landscapeId, String fileUri) {
        Intent result = new Intent();
        result.putExtra("selectedLandscapeId", landscapeId);
        result.putExtra("fileUri", fileUri);
        result.putExtra("showPreview", showPreview);
        result.putExtra("defaultSelected", defaultSelected);
        activity.setResult(Activity.RESULT_OK, result);
        // A null id still returns the result and closes, but leaves the list alone. Otherwise the
        // id moves to the front: [a, b, c] with c chosen becomes [c, a, b], and a new d gives [d,
        // a, b, c].
        if (landscapeId != null) {
            landscapeList.remove(landscapeId);
            landscapeList.add(0, landscapeId);
            GeneralOptions.putList(LANDSCAPE_LIST, landscapeList);
            // Listeners run after the list is saved, so they see the new order.
            changeEvent.dispatch(null);
        }
        applyAction(landscapeId, fileUri, LandscapeOrganizerActivity.ACTION_CLOSE);
    }

    /**
     * The organizer closes with no choice.
     */
    public void cancelSelection() {
        // Only sets the result; the activity stays open.
        activity.setResult(Activity.RESULT_CANCELED);
    }

    public void applyAction(String landscapeId, String fileUri, int action) {
        // Any action other than these two does nothing.
        if (action == LandscapeOrganizerActivity.ACTION_CLOSE) {
            activity.finish();
        } else if (action == LandscapeOrganizerActivity.ACTION_SHOW_HINT) {
            // Writes the pending flag as true, so isDiscoveryPending returns true afterwards.
            setDiscoveryShown(true);
        }
    }

    /**
     * The gallery and camera buttons are pointed out until a picture was opened.
     */
    public boolean isDiscoveryPending() {
        // Defaults to true when never written, so the buttons are pointed out on first use.
        return GeneralOptions.getPreferences().getBoolean(DISCOVERY_PENDING, true);
    }

    /**
     * true: the buttons are to be pointed out (again).
     */
    public void setDiscoveryShown(boolean value) {
        GeneralOptions.getPreferences().edit().putBoolean(DISCOVERY_PENDING, value).apply();
    }

    /**
     * Opens the editor for a picture, with request code 8. Camera photos and picked pictures are
     * edited alike, so the flags go no further.
     */
    public void loadPicture(Uri pictureUri, boolean fromCamera, boolean ownFile) {
        // No landscape id extra is set, so the editor takes its picture from the intent's data.
        Intent intent = new Intent(activity, SkyEraserActivity.class).setData(pictureUri);
        activity.startActivityForResult(intent, 8);
    }

    public List<String> getLandscapeList() {
        // The live list, not a copy: changes made through it are seen here and saved on the next
        // selectLandscape with an id.
        return landscapeList;
    }

    /**
     * The organizer itself acts on the editor's results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
