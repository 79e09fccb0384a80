/*
 * Answers whether a landscape is a demo by looking it up in the landscape collection.
 */
package yo.host.model;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Which landscapes are demos: the built-in data file marks them.
 */
public class DemoManager {
    public boolean isDemo(String landscapeId) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        // An unknown id counts as not a demo.
        return info != null && info.isDemo();
    }
}
