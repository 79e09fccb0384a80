/*
 * Decodes a picture file on a background thread, scales it to the given size and writes it as a
 * PNG into the thumb directory. The landscape info, thumb directory and listener must be set
 * before execute: the thumb's file name comes from the landscape, and the result goes to the
 * listener. A failed write also gives no callback.
 */
package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import yo.lib.skyeraser.core.ThumbFiles;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Makes a landscape's thumbnail: execute(picture path, width, height) scales the picture into the
 * thumb folder, then onThumbFileReady runs on the main thread. A picture that can't be read makes
 * none.
 */
public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public interface OnThumbResultListener {
        void onThumbFileReady(File file);
    }

    private LandscapeInfo landscapeInfo;
    private OnThumbResultListener listener;
    private File thumbDir;

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public void setThumbResultListener(OnThumbResultListener listener) {
        this.listener = listener;
    }

    public void setThumbDir(File thumbDir) {
        this.thumbDir = thumbDir;
    }

    @Override
    protected File doInBackground(String... params) {
        Bitmap picture = BitmapFactory.decodeFile(params[0]);
        if (picture == null) {
            return null;
        }
        // Width and height arrive as decimal strings and are used exactly, so a 400 by 300 picture
        // asked for 100 by 100 comes out squashed; true asks for filtering while scaling.
        Bitmap thumb = Bitmap.createScaledBitmap(picture, Integer.parseInt(params[1]), Integer.parseInt(params[2]), true);
        thumbDir.mkdirs();
        File file = new File(thumbDir, ThumbFiles.getThumbFileName(landscapeInfo));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            listener.onThumbFileReady(file);
        }
    }
}
