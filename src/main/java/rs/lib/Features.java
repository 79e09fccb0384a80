/*
 * Global switch that turns user landscapes off, shared as static state.
 */
package rs.lib;

public class Features {
    public static boolean userLandscapesDisabled = false;
}
