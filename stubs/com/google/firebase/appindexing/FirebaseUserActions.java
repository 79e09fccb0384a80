// Stand-in for Firebase App Indexing, which Maven Central does not serve: app indexing is not rebuilt,
// so actions are not recorded.
package com.google.firebase.appindexing;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    /**
     * Returns nothing here, while the library's start returns a Task reporting whether the action
     * was recorded.
     */
    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
