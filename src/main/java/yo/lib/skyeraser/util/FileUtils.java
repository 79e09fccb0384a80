/*
 * Creates a file under a camera subfolder of the app's private files directory.
 */
package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * An empty file in the app's camera folder, which the FileProvider shares; null on failure.
     */
    public static File createFile(Context context, String name, String extension) {
        File dir = new File(context.getFilesDir(), "camera");
        File file = new File(dir, name + extension);
        try {
            // The folder is made first because createNewFile throws IOException when the parent is
            // missing, and that would return null.
            dir.mkdirs();
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
