/*
 * Source of display text for the rest of the app; get hands back whatever it is given.
 */
package rs.lib.locale;

/**
 * No translations ship: the key is the English text.
 */
public class Localization {
    public static String get(String key) {
        return key;
    }
}
