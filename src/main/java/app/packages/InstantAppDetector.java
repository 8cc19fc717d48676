/*
 * Reports whether the running app is an instant app, caching the answer for the last application
 * context seen. On Android O and later it asks the package manager; before that it tries to load a
 * runtime class and treats its presence as instant-app mode.
 */
package app.packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
    private static Context appContext;
    private static Boolean instantAppCache;

    // The result is cached for the last application context seen
    public static synchronized boolean isInstantApp(Context context) {
        final Context applicationContext = context.getApplicationContext();

        // A cache hit needs the very same application context object; any other context forces a
        // fresh lookup and replaces the cached context.
        if (appContext != null && instantAppCache != null && appContext == applicationContext) {
            return instantAppCache;
        }

        instantAppCache = null;

        if (PlatformVersion.isAtLeastO()){
            instantAppCache = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = true;
            } catch (ClassNotFoundException e) {
                instantAppCache = false;
            }
        }

        appContext = applicationContext;
        return instantAppCache;
    }
}
