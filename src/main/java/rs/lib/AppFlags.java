/*
 * Global switches for screen orientation and button visibility, shared as static state.
 */
package rs.lib;

public class AppFlags {
    public static boolean portraitOnly = false;
    public static boolean buttonsHidden = false;
}
