/*
 * Keeps the running Application reachable from static code and sets up analytics when the process
 * starts. onCreate stores the instance and creates the FirebaseAnalytics handle, so both geti()
 * and the field are null until the platform has called it.
 */
package rs.lib;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Application's base: the one instance, reached from anywhere through geti().
 */
public class AppContext extends Application {
    private static AppContext instance;

    public FirebaseAnalytics firebaseAnalytics;

    public static AppContext geti() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
