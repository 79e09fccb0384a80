// Stand-in for Firebase App Indexing, which Maven Central does not serve: app indexing is not rebuilt.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    /**
     * Both arguments are ignored; the library builds a view action carrying this name and URL.
     */
    public static Action newView(String name, String url) {
        return new Action();
    }
}
