/*
 * Reads and writes the private "options" preferences of the Host application, storing a list as
 * one string joined by newlines. Every call fetches the preferences through Host.geti(), so these
 * methods work only once the Application has been created.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.host.Host;

public class GeneralOptions {
    /**
     * The app's options.
     */
    public static SharedPreferences getPreferences() {
        return Host.geti().getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    /**
     * Counts the landscapes that the editor has made or changed.
     */
    public static void onLandscapeEdited() {
        SharedPreferences preferences = getPreferences();
        // Read, then write count + 1, so the first call stores 1.
        int count = preferences.getInt("landscapes_edited", 0);
        preferences.edit().putInt("landscapes_edited", count + 1).apply();
    }

    public static List<String> getList(String key) {
        String value = getPreferences().getString(key, "");
        // An empty or missing value gives an empty list, since splitting "" would give one empty
        // item; "a\nb" gives [a, b]. The result is a new, modifiable list.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    public static void putList(String key, List<String> list) {
        // An empty list stores "", which getList reads back as an empty list.
        getPreferences().edit().putString(key, TextUtils.join("\n", list)).apply();
    }
}
