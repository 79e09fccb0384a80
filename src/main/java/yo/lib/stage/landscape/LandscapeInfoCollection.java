package yo.lib.stage.landscape;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rs.lib.util.DataFile;

/**
 * Every landscape known by id: the built-in ones from landscapes.csv, and the user's.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection instance;
    private final Map<String, LandscapeInfo> landscapes = new HashMap<>();

    public static synchronized LandscapeInfoCollection geti() {
        if (instance == null) {
            instance = new LandscapeInfoCollection();
        }
        return instance;
    }

    private LandscapeInfoCollection() {
        for (String[] row : DataFile.read(LandscapeInfoCollection.class, "landscapes.csv")) {
            // Column 0 is the id and column 1 the name; a row is a demo only when a third column
            // equals demo exactly.
            put(new LandscapeInfo(row[0], row[1], row.length > 2 && row[2].equals("demo")));
        }
    }

    /**
     * A user landscape that is not here yet is taken from its file, while that exists.
     */
    public synchronized LandscapeInfo get(String id) {
        LandscapeInfo info = landscapes.get(id);
        if (info == null && id != null && id.startsWith("file://")) {
            File file = new File(id.substring("file://".length()));
            // A missing file yields null and is not cached, so a later lookup finds the file once
            // it has been created.
            if (file.isFile()) {
                info = new LandscapeInfo(file);
                put(info);
            }
        }
        return info;
    }

    public synchronized void put(LandscapeInfo info) {
        landscapes.put(info.getId(), info);
    }
}
