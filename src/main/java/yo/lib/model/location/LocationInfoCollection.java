/*
 * Lazily built, process-wide lookup from location id to LocationInfo. The first geti call reads
 * the file; later calls return the same instance.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.util.DataFile;

/**
 * The known locations by id, from locations.csv.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection instance;
    private final Map<String, LocationInfo> locations = new HashMap<>();

    /**
     * Synchronized so two threads can't both build the collection and read the file.
     */
    public static synchronized LocationInfoCollection geti() {
        if (instance == null) {
            instance = new LocationInfoCollection();
        }
        return instance;
    }

    private LocationInfoCollection() {
        for (String[] row : DataFile.read(LocationInfoCollection.class, "locations.csv")) {
            // Column 0 is the id, column 1 the landscape id; an empty second field, as in the row
            // "x,", becomes null. A repeated id keeps its last row.
            locations.put(row[0], new LocationInfo(row[1].isEmpty() ? null : row[1]));
        }
    }

    public LocationInfo get(String id) {
        // An unknown id gives null.
        return locations.get(id);
    }
}
