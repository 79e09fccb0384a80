/*
 * Copies every file from the folder named by -Dpictures into the user-landscapes folder. It then
 * opens the organizer with every built-in id, the airport selected and the first copied picture as
 * the current landscape. Once the user-landscape strip shows one child per copied picture, it
 * prints the title and the grid labels with the activated one marked. It also prints the visible
 * buttons, the preview adapter's landscape names, the thumbnail labels and any hint that is
 * showing. It has no setUp, so FileProvider's cache and the discovery setting stay as they start.
 */
package yo.host.ui.landscape;

import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.await;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.grantStorage;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.open;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import rs.lib.util.DataFile;
import yo.app.R;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.UserLandscapeInfoLoader;

/**
 * Not a test: the README's run command. It does the host's part, starting the organizer as the app's
 * main screen does with the user's landscapes taken from the folder -Dpictures names, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerRun {
    @Test
    public void run() throws Exception {
        grantStorage(true);
        // When the property is set it must name a readable directory; when it is unset there are
        // no user landscapes.
        File[] pictures = System.getProperty("pictures") == null ? new File[0] : new File(System.getProperty("pictures")).listFiles();
        File folder = UserLandscapeInfoLoader.getDirectory();
        folder.mkdirs();
        for (File picture : pictures) {
            // Files.copy with no options throws if a file of that name is already in the folder.
            Files.copy(picture.toPath(), new File(folder, picture.getName()).toPath());
        }
        ArrayList<String> ids = new ArrayList<>();
        for (String[] row : DataFile.read(LandscapeInfoCollection.class, "landscapes.csv")) {
            // Takes column 0 of every row, so every built-in landscape is listed in file order.
            ids.add(row[0]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putStringArrayListExtra("ids", ids);
        intent.putExtra("selectedLandscapeId", "com.yowindow.airport");
        intent.putExtra("resolvedLocationId", "2643743");
        intent.putExtra("extra_show_default_landscape", true);
        intent.putExtra("extra_edit_enabled", true);
        if (pictures.length > 0) {
            // listFiles order is unspecified, so which copy becomes current depends on it; the id
            // has the form LandscapeInfo builds from a file.
            intent.putExtra("extra_current_landscape", new LandscapeInfo(new File(folder, pictures[0].getName())).getId());
        }
        intent.putExtra("extra_show_new", true);
        LandscapeOrganizerActivity activity = open(intent).get();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.user_landscapes);
        // User landscapes load off the main thread, so this polls for up to about 10 s instead of
        // idling once.
        await(() -> strip.getChildCount() == pictures.length);

        System.out.println("Title: " + activity.getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // getView with no recycled view builds a fresh one just to read its activated state,
            // and the item's toString gives its label.
            labels.add(grid.getAdapter().getItem(i) + (grid.getAdapter().getView(i, null, grid).isActivated() ? " [highlighted]" : ""));
        }
        System.out.println("Grid: " + String.join(", ", labels));
        List<String> buttons = new ArrayList<>();
        for (int id : new int[]{R.id.device_gallery, R.id.camera, R.id.edit, R.id.restore_button}) {
            // Each of these ids must be a Button for this cast to hold.
            Button button = (Button) activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                buttons.add(button.getText().toString());
            }
        }
        System.out.println("Buttons: " + String.join(", ", buttons));
        List<String> userLandscapes = new ArrayList<>();
        // Private fields read by name: previewController, then adapter, then items, then each
        // item's landscape.
        Object adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "previewController"), "adapter");
        for (Object item : (List<?>) ReflectionHelpers.getField(adapter, "items")) {
            userLandscapes.add(((LandscapeInfo) ReflectionHelpers.getField(item, "landscape")).getManifest().getName());
        }
        System.out.println("Your landscapes: " + String.join(", ", userLandscapes));
        RecyclerView thumbnails = (RecyclerView) activity.findViewById(R.id.thumbnails);
        List<String> thumbnailLabels = new ArrayList<>();
        // RecyclerView counts only laid-out children, so only the thumbnails on screen are
        // printed.
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            thumbnailLabels.add(((TextView) thumbnails.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        System.out.println("Thumbnails: " + String.join(", ", thumbnailLabels));
        PopupWindow hint = ReflectionHelpers.getField(activity, "hintPopup");
        // hintPopup stays null when the hint was never created.
        if (hint != null && hint.isShowing()) {
            System.out.println("Hint: " + ((TextView) hint.getContentView().findViewById(R.id.message)).getText());
        }
    }
}
