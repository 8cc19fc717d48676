/*
 * Static entry point that builds a client through CalriNixFactory from a context and reports
 * whether a supported identity provider app is installed with a signing certificate that matches a
 * pinned fingerprint. Both availability methods end in
 * IdentityProviderChecker.isProviderAvailable, which also caches the chosen provider package for
 * later service lookups.
 */
package app.identity;

import android.content.Context;

import calrinix.CalriNix;
import calrinix.CalriNixFactory;

/**
 * Provides easy access to Identity Services API
 */
public final class IdentityFacade {

    /**
     * Returns Mobile Data Access Client
     *
     * @param context Application context
     * @return {@link CalriNix} instance
     */
    public static CalriNix getClient(final Context context) {
        return CalriNixFactory.create(context);
    }

    /**
     * Takes application context and returns true if required identity service apps are installed on the device
     *
     * @param context Application context
     * @return true if required identity service apps are installed on the device
     * @deprecated use {@link IdentityFacade#isServiceAvailable(Context)} instead
     */
    @Deprecated
    public static boolean isAvailable(final Context context) {
        return isServiceAvailable(context);
    }

    /**
     * Takes application context and returns true if required identity service apps are installed on the device
     *
     * @param context Application context
     * @return true if required identity service apps are installed on the device
     */
    public static boolean isServiceAvailable(final Context context) {
        // Delegates fully, so a null context throws InvalidParameterException instead of returning
        // false, and a positive answer leaves the found package cached in IdentityProviderChecker.
        return IdentityProviderChecker.isProviderAvailable(context);
    }

    /**
     * Returns the SDK version name
     *
     * @return SDK version name
     */
    public static String getVersion() {
        return "2.6.1";
    }
}
