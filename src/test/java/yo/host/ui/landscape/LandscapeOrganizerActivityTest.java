package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
    @Test
    public void opensWithTheCallersLandscapes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("com.yowindow.seaside", "com.yowindow.airport")));
        intent.putExtra("resolvedLocationId", "5128581");
        intent.putExtra("extra_show_default_landscape", true);
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.grid)).getAdapter();
        assertEquals("Default (Village)", adapter.getItem(0).toString());
        assertEquals("Seaside", adapter.getItem(1).toString());
        assertEquals("Airport (Demo)", adapter.getItem(2).toString());
    }
}
