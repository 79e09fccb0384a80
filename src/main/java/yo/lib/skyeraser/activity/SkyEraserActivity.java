/*
 * Lets the user name a landscape and save it as a file in the user landscape directory. Started
 * with a landscape id extra through createIntent or start, it renames that landscape's file;
 * started with a picture uri as intent data, it copies the picture into a new file. On success the
 * saved LandscapeInfo is put in the collection and its id comes back as the result's data; a
 * failed write shows an error toast and keeps the editor open.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.locale.Localization;
import yo.app.R;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.UserLandscapeInfoLoader;

/**
 * The landscape editor. It shows a picture (the intent's data) or a user landscape and its name;
 * Save makes a new user landscape from the picture, or renames the landscape, and returns its id.
 */
public class SkyEraserActivity extends Activity {
    private static final String EXTRA_LANDSCAPE_ID = "extra_landscape_id";

    /**
     * Set only when an id was given; save uses it to choose renaming over copying.
     */
    private LandscapeInfo landscape;
    /**
     * The picture to display and, without an id, the source that copyPicture reads.
     */
    private Uri pictureUri;
    private EditText nameView;

    public static Intent createIntent(Context context, String landscapeId) {
        return new Intent(context, SkyEraserActivity.class).putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
    }

    public static void start(Activity activity, String landscapeId, int requestCode) {
        activity.startActivityForResult(createIntent(activity, landscapeId), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_layout);
        String landscapeId = getIntent().getStringExtra(EXTRA_LANDSCAPE_ID);
        String name;
        // An id extra wins over any intent data.
        if (landscapeId != null) {
            landscape = LandscapeInfoCollection.geti().get(landscapeId);
            pictureUri = Uri.fromFile(new File(landscape.getLocalPath()));
            name = landscape.getManifest().getName();
        } else {
            pictureUri = getIntent().getData();
            // The last path segment proposes a name: a uri ending in /photos/beach.jpg gives
            // "beach.jpg".
            name = pictureUri.getLastPathSegment();
        }
        // fit() sizes the image to the view once laid out, and centerInside keeps the whole
        // picture visible.
        Picasso.with(this).load(pictureUri).fit().centerInside().into((ImageView) findViewById(R.id.picture));
        nameView = findViewById(R.id.name);
        nameView.setText(name);
        Button saveButton = findViewById(R.id.save);
        saveButton.setText(Localization.get("Save"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Spaces around the name are trimmed, so a blank name stops the save with a hint toast.
        String name = nameView.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, Localization.get("Enter a name"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name becomes the file name as typed, inside the user landscape directory.
        File file = new File(UserLandscapeInfoLoader.getDirectory(), name);
        try {
            if (landscape != null) {
                // renameTo signals failure by returning false, turned into an IOException here so
                // both branches share one error path.
                if (!new File(landscape.getLocalPath()).renameTo(file)) {
                    throw new IOException("Can't rename " + landscape.getLocalPath());
                }
            } else {
                copyPicture(file);
            }
        } catch (IOException e) {
            Toast.makeText(this, Localization.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Built from the saved file and registered before the result is returned, so the caller
        // can look the id up at once.
        LandscapeInfo saved = new LandscapeInfo(file);
        LandscapeInfoCollection.geti().put(saved);
        // The id goes back as the result's data uri, with both flags set to true.
        Intent data = new Intent().setData(Uri.parse(saved.getId()));
        data.putExtra("param_landscape_updated", true);
        data.putExtra("extra_has_changes", true);
        setResult(RESULT_OK, data);
        finish();
    }

    private void copyPicture(File file) throws IOException {
        // Creates the directory when missing; if that fails, opening the output stream throws and
        // save shows the error toast.
        file.getParentFile().mkdirs();
        // Both streams close when the block ends, even on error.
        try (InputStream in = getContentResolver().openInputStream(pictureUri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; data moves in chunks of up to 8192 bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
