/*
 * A location's data: here only its landscape id, fixed at construction.
 */
package yo.lib.model.location;

public class LocationInfo {
    private final String landscapeId;

    public LocationInfo(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    /**
     * The landscape that this location shows, or null when it has none.
     */
    public String resolveLandscapeId() {
        return landscapeId;
    }
}
