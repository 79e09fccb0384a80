/*
 * The app's Application subclass, holding the one HostModel for the process.
 */
package yo.host;

import rs.lib.AppContext;
import yo.host.model.HostModel;

/**
 * The app's Application.
 */
public class Host extends AppContext {
    private final HostModel model = new HostModel();

    public static Host geti() {
        // The stored instance is a Host whenever this class is the running Application, which the
        // cast relies on.
        return (Host) AppContext.geti();
    }

    public HostModel getModel() {
        return model;
    }
}
