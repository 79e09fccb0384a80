/*
 * Robolectric tests that drive the landscape organizer through intents, clicks and direct
 * onActivityResult and onRequestPermissionsResult calls. They then check its result intent, the
 * activities it starts, its dialogs and its hint popup. LandscapeOrganizerRun and
 * SkyEraserActivityTest share the static helpers. The request codes relied on are 2 for both the
 * storage permission and the camera, 3 for the gallery picker, 8 for the editor opened on a new
 * picture and 15 for the editor opened on the current landscape. State that one organizer leaves
 * behind, such as the thumbnail list, is seen by the next one opened in the same test.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import yo.app.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFiles;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.UserLandscapeInfoLoader;

@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
    /**
     * Used both to set the app's permission state and as the permissions array handed back to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The caller's intent: two built-in landscapes, the airport a demo, and the location's default.
     */
    static Intent organizerIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        // The grid follows this order after the default entry, giving Default, Seaside, then
        // Airport in the first test.
        intent.putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("com.yowindow.seaside", "com.yowindow.airport")));
        // Together with the default-landscape extra, this location id yields the grid's first
        // item, labelled Default (Village) in the first test.
        intent.putExtra("resolvedLocationId", "5128581");
        return intent.putExtra("extra_show_default_landscape", true);
    }

    static ActivityController<LandscapeOrganizerActivity> open(Intent intent) {
        // setup drives create, start, resume and visible; idle then runs whatever those steps
        // posted to the main looper, so assertions see the settled screen.
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, and the clock that Picasso's batches wait on, until the loaders and
     * tasks on other threads have done what is awaited.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each a 10 ms sleep that lets other threads progress and a 10 ms
        // advance of the main looper's clock that runs delayed posts: about 10 s before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }

    static File writePicture(String name) throws IOException {
        // Written into the folder the loader lists, so the picture becomes a user landscape; the
        // name is used as given, so Beach has no extension yet holds PNG data.
        File file = new File(UserLandscapeInfoLoader.getDirectory(), name);
        // Fresh test folders lack the Landscapes directory.
        file.getParentFile().mkdirs();
        // A black 40 by 30 image; all that matters is that it is a readable picture.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static void grantStorage(boolean granted) {
        if (granted) {
            // The gallery test shows that the organizer asks for the permission when it is denied
            // here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        }
    }

    static String resultId(Activity activity) {
        // Checks that the activity finished with RESULT_OK before reading the chosen id, which is
        // null when the default entry was picked.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId");
    }

    static Intent editorResult(String landscapeId) {
        // Mirrors what the editor returns on save: the data is the landscape id and both flags are
        // true, as the gallery test asserts.
        return new Intent().setData(Uri.parse(landscapeId)).putExtra("param_landscape_updated", true).putExtra("extra_has_changes", true);
    }

    static ActionMode actionMode(Object controller) {
        // Reads a private field by name, so renaming actionMode, hintPopup, thumbnailList or
        // previewController breaks these tests.
        return ReflectionHelpers.getField(controller, "actionMode");
    }

    static void clickAction(ActionMode mode, int itemId) {
        // Runs the item's action as if it were tapped, with no flags; idle then runs what that
        // action posted.
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static PopupWindow hint(LandscapeOrganizerActivity activity) {
        return ReflectionHelpers.getField(activity, "hintPopup");
    }

    private static void registerCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Gives ACTION_IMAGE_CAPTURE a handler so the camera button's intent resolves; every test
        // that presses that button calls this first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Each test has new app folders, which FileProvider would not see through its cached roots. The
     * discovery hint is done with unless a test asks for it.
     */
    @Before
    public void setUp() {
        setUpApp();
    }

    static void setUpApp() {
        // sCache is a private static field of FileProvider; the map that replaces it starts empty.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        new LandscapeSelector().setDiscoveryShown(false);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void opensWithTheCallersLandscapesAndButtons() {
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertEquals("Landscapes", activity.getTitle());
        assertEquals(4, grid.getNumColumns());
        assertEquals("Default (Village)", grid.getAdapter().getItem(0).toString());
        assertEquals("Seaside", grid.getAdapter().getItem(1).toString());
        // Only the airport, the demo landscape, gets the (Demo) suffix.
        assertEquals("Airport (Demo)", grid.getAdapter().getItem(2).toString());
        // By default the edit button is hidden and the gallery and camera buttons are shown; the
        // second intent reverses each one with its own extra.
        assertEquals(View.GONE, activity.findViewById(R.id.edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());

        Intent intent = organizerIntent().putExtra("extra_edit_enabled", true)
                .putExtra("openEnabled", false).putExtra("extra_open_camera_enabled", false);
        activity = open(intent).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.device_gallery).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void gridChoiceIsTheResultAndBackChoosesNothing() {
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Position 1 is Seaside, because position 0 is the default entry.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // A newly made view for the chosen position reports activated, so the choice is
        // highlighted.
        assertTrue(grid.getAdapter().getView(1, null, grid).isActivated());
        assertEquals("com.yowindow.seaside", resultId(activity));

        activity = open(organizerIntent()).get();
        grid = (GridView) activity.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Choosing the default entry still returns RESULT_OK, but with no landscape id.
        assertNull(resultId(activity));

        activity = open(organizerIntent()).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back cancels instead of returning a choice.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void galleryAsksForStorageThenOpensThePickedPictureInTheEditor() throws IOException {
        // With storage denied, the gallery button asks for the permission instead of opening the
        // picker.
        grantStorage(false);
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.device_gallery).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        // Simulates the user refusing, which brings up the rationale dialog.
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A permission required to open files", shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A different request object proves that the dialog's positive button asked again.
        assertNotSame(asked, shadow.getLastRequestedPermission());

        grantStorage(true);
        // Once the permission is granted, the result callback opens the picker itself, with no
        // second press.
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        ShadowActivity.IntentForResult permissionRequest = shadow.peekNextStartedActivityForResult();
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        // The peeked entry is still next, so the cancelled pick started nothing.
        assertSame(permissionRequest, shadow.peekNextStartedActivityForResult());

        Uri picture = Uri.fromFile(writePicture("picked.png"));
        // A picked picture goes straight to the editor, with request code 8 and the picture URI as
        // data.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(8, editor.requestCode);
        assertEquals(picture, editor.intent.getData());
        // A real editor is built from the started intent so that it yields a genuine save result.
        SkyEraserActivity eraser = Robolectric.buildActivity(SkyEraserActivity.class, editor.intent).setup().get();
        ((EditText) eraser.findViewById(R.id.name)).setText("Mine");
        eraser.findViewById(R.id.save).performClick();
        Intent saved = shadowOf(eraser).getResultIntent();
        assertTrue(saved.getBooleanExtra("param_landscape_updated", false) && saved.getBooleanExtra("extra_has_changes", false));
        activity.onActivityResult(8, shadowOf(eraser).getResultCode(), saved);
        // The editor stores the landscape in the user-landscapes folder under the typed name, with
        // no extension.
        File mine = new File(UserLandscapeInfoLoader.getDirectory(), "Mine");
        assertTrue(mine.isFile());
        assertEquals("file://" + mine.getAbsolutePath(), resultId(activity));
    }

    @Test
    public void cameraPhotoGoesToTheEditor() {
        registerCamera();
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Code 2 is shared with the storage permission request, but this one arrives through
        // onActivityResult.
        assertEquals(2, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output target is a content URI from the app's FileProvider authority, not a file
        // URI.
        assertEquals("content", photo.getScheme());
        assertEquals("yo.app.fileprovider", photo.getAuthority());

        // A cancelled capture starts nothing.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A successful capture carries no data, since the camera wrote to the output URI; the
        // editor receives that same URI.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, editor.requestCode);
        assertEquals(photo, editor.intent.getData());
    }

    @Test
    public void editButtonEditsTheCurrentLandscape() throws IOException {
        LandscapeOrganizerActivity activity = open(organizerIntent().putExtra("extra_edit_enabled", true)).get();
        activity.findViewById(R.id.edit).performClick();
        // With no current landscape, the edit button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        LandscapeInfo landscape = new LandscapeInfo(writePicture("mine.png"));
        activity = open(organizerIntent().putExtra("extra_edit_enabled", true)
                .putExtra("extra_current_landscape", landscape.getId())).get();
        activity.findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, editor.requestCode);
        // Bundle does not override equals, so the extras are compared through toString against the
        // intent from the editor's own factory.
        assertEquals(SkyEraserActivity.createIntent(activity, landscape.getId()).getExtras().toString(), editor.intent.getExtras().toString());

        // No file is at that path, so LandscapeInfoCollection.get gives null for the id; the
        // organizer logs under the severe tag and stays open.
        activity.onActivityResult(15, Activity.RESULT_OK, editorResult("file:///gone.png"));
        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("severe").get(0).msg.startsWith("landscapeInfo null\nlandscapeId=file:///gone.png"));

        File thumb = new ThumbFiles(activity).getThumbFile(landscape);
        thumb.getParentFile().mkdirs();
        // A stale thumbnail is planted first.
        assertTrue(thumb.createNewFile());
        activity.onActivityResult(15, Activity.RESULT_OK, editorResult(landscape.getId()));
        // An editor result for an existing landscape deletes its thumbnail and returns its id.
        assertFalse(thumb.exists());
        assertEquals(landscape.getId(), resultId(activity));
    }

    @Test
    public void hintPointsAtTheButtonsUntilAPictureIsOpened() {
        // Turns the discovery hint back on after setUp turned it off.
        new LandscapeSelector().setDiscoveryShown(true);
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        PopupWindow hint = hint(activity);
        assertTrue(hint.isShowing());
        assertEquals("Open a photo or take a picture", ((TextView) hint.getContentView().findViewById(R.id.message)).getText());
        // The first back press only closes the hint, and the activity stays open.
        activity.onBackPressed();
        assertFalse(hint.isShowing());
        assertFalse(activity.isFinishing());

        // A picture opened from the gallery marks discovery as done, so the next organizer never
        // creates the popup and the field stays null.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
        assertNull(hint(open(organizerIntent()).get()));
    }

    @Test
    public void thumbnailListOffersEarlierChoicesAndItsClearingShowsTheHint() {
        LandscapeOrganizerActivity activity = open(organizerIntent()).get();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Choosing the airport puts it into the thumbnail list of the next organizer opened in
        // this test.
        grid.performItemClick(grid.getChildAt(2), 2, 2);

        activity = open(organizerIntent()).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.thumbnails);
        assertEquals(2, list.getChildCount());
        // The list holds Village first and the airport chosen above second.
        assertEquals("Village", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());
        assertEquals("Airport", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText());
        list.getChildAt(1).performClick();
        assertEquals("com.yowindow.airport", resultId(activity));

        activity = open(organizerIntent()).get();
        list = (RecyclerView) activity.findViewById(R.id.thumbnails);
        // A long press starts an action mode held by the thumbnail list's controller; its first
        // menu item removes the pressed entry, as the drop to one child shows.
        list.getChildAt(1).performLongClick();
        ActionMode mode = actionMode(ReflectionHelpers.getField(activity, "thumbnailList"));
        clickAction(mode, mode.getMenu().getItem(0).getItemId());
        assertEquals(1, list.getChildCount());
        // Clearing an entry brings the discovery hint back.
        assertTrue(hint(activity).isShowing());
    }

    @Test
    public void cameraPhotoAndDiscoverySurviveRecreation() {
        registerCamera();
        new LandscapeSelector().setDiscoveryShown(true);
        ActivityController<LandscapeOrganizerActivity> controller = open(organizerIntent());
        controller.get().findViewById(R.id.camera).performClick();
        Uri photo = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // recreate destroys and rebuilds the activity the way a configuration change does, keeping
        // its saved instance state.
        LandscapeOrganizerActivity activity = controller.recreate().get();
        idle();
        assertTrue(hint(activity).isShowing());
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        // The editor still receives the photo URI created before recreation, so that URI must
        // survive in saved state.
        assertEquals(photo, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }
}
