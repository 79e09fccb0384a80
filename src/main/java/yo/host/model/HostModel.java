/*
 * Holds the host's model parts, here one DemoManager created with the model.
 */
package yo.host.model;

public class HostModel {
    private final DemoManager demoManager = new DemoManager();

    public DemoManager getDemoManager() {
        return demoManager;
    }
}
