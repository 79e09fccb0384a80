/*
 * Holds a landscape's display name, fixed at construction.
 */
package yo.lib.stage.landscape;

public class LandscapeManifest {
    private final String name;

    public LandscapeManifest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
