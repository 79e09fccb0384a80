/*
 * Robolectric tests of the editor's save. A new name renames the user landscape's file and returns
 * its new id, and a blank name is refused. Each test writes a Beach picture with the organizer
 * test's helper.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.landscape.LandscapeOrganizerActivityTest.writePicture;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import yo.app.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.system.gallery.UserLandscapeInfoLoader;

@RunWith(RobolectricTestRunner.class)
public class SkyEraserActivityTest {
    private static SkyEraserActivity edit(File landscape, String name) {
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class,
                SkyEraserActivity.createIntent(RuntimeEnvironment.getApplication(), "file://" + landscape.getAbsolutePath())).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        // Save acts on the typed name; the caller reads any result from the returned activity's
        // shadow.
        editor.findViewById(R.id.save).performClick();
        return editor;
    }

    @Test
    public void saveWithANewNameRenamesTheLandscape() throws Exception {
        File beach = writePicture("Beach");
        SkyEraserActivity editor = edit(beach, "Sea");
        File sea = new File(UserLandscapeInfoLoader.getDirectory(), "Sea");
        // Saving under a new name moves the file: the old one is gone and the new name holds the
        // picture.
        assertFalse(beach.exists());
        assertTrue(sea.isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("file://" + sea.getAbsolutePath(), shadowOf(editor).getResultIntent().getData().toString());
    }

    @Test
    public void anEmptyNameIsRefusedAndBackCancels() throws Exception {
        File beach = writePicture("Beach");
        // A name made only of a space counts as empty.
        SkyEraserActivity editor = edit(beach, " ");
        assertFalse(editor.isFinishing());
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        // The folder still holds only Beach, so nothing was written or renamed.
        assertArrayEquals(new String[]{"Beach"}, UserLandscapeInfoLoader.getDirectory().list());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Back after a refused save cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
