/*
 * Exercises the organizer screen's strip of the user's own landscapes under Robolectric: each test
 * writes pictures into the user landscape directory, opens the activity, and waits for the
 * background loading before it asserts. The setup and helper steps come from
 * LandscapeOrganizerActivityTest. Each test sets storage permission itself before opening, because
 * without it the strip stays hidden. Private internals, namely the previewController field with
 * its loadTasks map and the static instance of LandscapeInfoCollection, are reached by reflection,
 * so renaming those fields breaks these tests.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.actionMode;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.await;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.clickAction;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.editorResult;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.grantStorage;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.idle;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.open;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.organizerIntent;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.resultId;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.writePicture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import yo.app.R;
import yo.lib.skyeraser.core.ThumbFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.UserLandscapeInfoLoader;

@RunWith(RobolectricTestRunner.class)
public class UserLandscapeCardControllerTest {
    /**
     * Both fields are set by openWithPictures, and the recreation test replaces them with the
     * rebuilt activity and its strip.
     */
    private LandscapeOrganizerActivity activity;
    private RecyclerView strip;

    @Before
    public void setUp() {
        // Shared setup from the sibling test class; storage permission is left to each test
        // through grantStorage.
        LandscapeOrganizerActivityTest.setUpApp();
    }

    /**
     * The pictures are written before the activity opens so the first load sees them; with no
     * names it opens on an empty directory.
     */
    private void openWithPictures(String... names) throws Exception {
        for (String name : names) {
            writePicture(name);
        }
        activity = open(organizerIntent()).get();
        strip = (RecyclerView) activity.findViewById(R.id.user_landscapes);
    }

    /**
     * Waits until the strip shows count items and every picture has its thumbnail made.
     */
    private void awaitStrip(int count) throws InterruptedException {
        ThumbFiles thumbs = new ThumbFiles(activity);
        // The pending thumbnail tasks are fetched once by reflection and then polled, so the wait
        // relies on the controller keeping this same map object.
        Map<?, ?> loadTasks = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "previewController"), "loadTasks");
        // All three conditions are needed: the child count alone can be reached before the
        // thumbnails are written, and a thumbnail of length zero counts as not made yet; every
        // file in the directory must have one.
        await(() -> strip.getChildCount() == count && loadTasks.isEmpty() && Arrays.stream(UserLandscapeInfoLoader.getDirectory().listFiles())
                .allMatch(picture -> thumbs.getThumbFile(new LandscapeInfo(picture)).length() > 0));
    }

    @Test
    public void loadsTheUsersLandscapesAndMakesMissingThumbnails() throws Exception {
        grantStorage(true);
        openWithPictures("a.png", "b.png");
        // Checked before waiting: right after opening there is no thumbnail directory yet, so the
        // thumbnails awaited below are the ones the load makes.
        assertFalse(new ThumbFiles(activity).getThumbDir().exists());
        awaitStrip(2);
    }

    @Test
    public void restoreAsksForStorageThenLoadsAndTellsTheOutcome() throws Exception {
        grantStorage(false);
        openWithPictures();
        View restore = activity.findViewById(R.id.restore_button);
        // Without permission the strip is hidden and the restore button is shown in its place.
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
        // Restore asks for permission with request code 1, the same code fed back to
        // onRequestPermissionsResult below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted before the callback so that the load it starts can actually read storage.
        grantStorage(true);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With the directory still empty, the outcome is the "No landscapes found" toast, while
        // the strip stays unasserted until a picture exists.
        await(() -> "No landscapes found".equals(ShadowToast.getTextOfLatestToast()));

        writePicture("a.png");
        restore.performClick();
        // After a.png is written, a second restore reports success and the strip becomes visible.
        await(() -> "Your landscapes restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void tappingAUserLandscapeChoosesIt() throws Exception {
        grantStorage(true);
        openWithPictures("a.png");
        await(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        assertEquals("file://" + writePicture("a.png").getAbsolutePath(), resultId(activity));
    }

    @Test
    public void selectionModeSharesEditsShowsPropertiesAndDeletes() throws Exception {
        grantStorage(true);
        openWithPictures("a.png", "b.png");
        awaitStrip(2);
        Object controller = ReflectionHelpers.getField(activity, "previewController");
        ShadowActivity shadow = shadowOf(activity);
        // A long click starts selection mode; idle() lets the action mode appear before its menu
        // is read.
        strip.getChildAt(0).performLongClick();
        idle();
        Menu menu = actionMode(controller).getMenu();
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.tint).getVisibility());
        // Edit and properties apply to a single landscape: they show with one item selected and
        // are hidden once a plain click adds the second.
        assertTrue(menu.findItem(R.id.action_edit).isVisible() && menu.findItem(R.id.action_props).isVisible());
        strip.getChildAt(1).performClick();
        assertFalse(menu.findItem(R.id.action_edit).isVisible() || menu.findItem(R.id.action_props).isVisible());

        clickAction(actionMode(controller), R.id.action_share);
        // Sharing two items goes through a chooser whose wrapped ACTION_SEND_MULTIPLE intent
        // carries both as file-provider content URIs.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("yo.app.fileprovider", uris.get(1).getAuthority());

        String first = "file://" + writePicture("a.png").getAbsolutePath();
        strip.getChildAt(0).performLongClick();
        clickAction(actionMode(controller), R.id.action_props);
        // Properties is started with request code 5 and edit with 6; the edit request names the
        // landscape under extra_landscape_id.
        assertEquals(5, shadow.getNextStartedActivityForResult().requestCode);
        strip.getChildAt(0).performLongClick();
        clickAction(actionMode(controller), R.id.action_edit);
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(6, editor.requestCode);
        assertEquals(first, editor.intent.getStringExtra("extra_landscape_id"));
        // c.png is written before the OK result arrives, so the reload that the result triggers
        // must find three pictures.
        writePicture("c.png");
        activity.onActivityResult(6, Activity.RESULT_OK, editorResult(first));
        awaitStrip(3);

        strip.getChildAt(0).performLongClick();
        clickAction(actionMode(controller), R.id.action_delete);
        await(() -> strip.getChildCount() == 2);
        assertFalse(new File(first.substring(7)).exists());
    }

    @Test
    public void anEditResultAfterTheProcessWasRecreatedReloadsTheStrip() throws Exception {
        grantStorage(true);
        openWithPictures("a.png", "b.png");
        awaitStrip(2);
        strip.getChildAt(0).performLongClick();
        clickAction(actionMode(ReflectionHelpers.getField(activity, "previewController")), R.id.action_edit);
        String edited = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("extra_landscape_id");
        Bundle state = new Bundle();
        // The saved state is what the rebuilt activity below restores from before the edit result
        // reaches it.
        activity.onSaveInstanceState(state);

        // The editor renamed the landscape, and the new process knows no user landscape yet.
        File renamed = new File(UserLandscapeInfoLoader.getDirectory(), "d.png");
        assertTrue(new File(edited.substring(7)).renameTo(renamed));
        // Clearing the static collection imitates a new process in which no user landscape has
        // been loaded.
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "instance", null);
        activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, organizerIntent()).setup(state).get();
        // The strip is looked up again because the old view belongs to the discarded activity.
        strip = (RecyclerView) activity.findViewById(R.id.user_landscapes);
        // The result names the renamed file; the strip must still settle at two, the untouched
        // picture plus d.png.
        activity.onActivityResult(6, Activity.RESULT_OK, editorResult("file://" + renamed.getAbsolutePath()));
        awaitStrip(2);
    }
}
