/*
 * Copies a Bundle into the options as strings, in one edit.
 */
package yo.host.model.options;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The editor's parameters, kept in the options under "edit_param_" + their names.
 */
public class EditParams {
    public void apply(Bundle bundle) {
        SharedPreferences.Editor editor = GeneralOptions.getPreferences().edit();
        for (String key : bundle.keySet()) {
            // Every value is stored as text: key "zoom" with value 2 becomes "edit_param_zoom" =
            // "2", and a null value becomes "null".
            editor.putString("edit_param_" + key, String.valueOf(bundle.get(key)));
        }
        // All keys are written together, asynchronously.
        editor.apply();
    }
}
