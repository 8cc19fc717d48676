/*
 * Thin wrapper over the held context's PackageManager that looks up an installed package's label,
 * application info or package info by name; each lookup passes on NameNotFoundException when the
 * package is absent.
 */
package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageHelper {
    protected final Context context;

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Resolves the ApplicationInfo with no flags first, then asks the package manager for its
        // display label.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager()
            .getApplicationInfo(packageName, 0));
    }

    public PackageHelper(
        Context context
    ){
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
