/*
 * Describes one landscape by its id and display name. A built-in one has no local path, and a user
 * one is built from its file and always has one. Whether that path is present alone decides
 * isNative, isLocal and isEditable, so exactly one of the first two is true.
 */
package yo.lib.stage.landscape;

import java.io.File;

/**
 * A built-in landscape, or a user landscape: a picture file in the user-landscapes folder, whose
 * id is "file://" + its path and whose name is the file's name.
 */
public class LandscapeInfo {
    private final String id;
    private final LandscapeManifest manifest;
    private final String localPath;
    private final boolean demo;

    public LandscapeInfo(String id, String name, boolean demo) {
        this.id = id;
        this.manifest = new LandscapeManifest(name);
        this.localPath = null;
        this.demo = demo;
    }

    public LandscapeInfo(File file) {
        localPath = file.getAbsolutePath();
        id = "file://" + localPath;
        manifest = new LandscapeManifest(file.getName());
        demo = false;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean isNative() {
        return localPath == null;
    }

    public boolean isLocal() {
        return localPath != null;
    }

    public boolean isEditable() {
        return isLocal();
    }

    public boolean isDemo() {
        return demo;
    }
}
