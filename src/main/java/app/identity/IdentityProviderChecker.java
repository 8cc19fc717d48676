/*
 * Decides which supported identity provider app, if any, may be bound to: it must be installed and
 * at least one of its signing certificates must have a pinned SHA-256 fingerprint. A scan looks up
 * each supported package with its signing certificates and turns every certificate into a
 * colon-separated upper-case hex SHA-256 digest. It keeps only packages with a matching
 * fingerprint and picks the earliest installed one. isProviderAvailable caches that choice in a
 * static field, and getServiceComponent reuses it, revalidates it on each call and maps the
 * package to a fixed service class name.
 */
package app.identity;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.log.Logger;

/**
 * This class gets the identity provider component which is installed on the device.
 */
public final class IdentityProviderChecker {

    /**
     * Package chosen by the last scan, or null before any scan or after a scan found nothing; only
     * isProviderAvailable writes it, and every use revalidates it first.
     */
    private static String providerPackage;

    /**
     * Determines if a given certificate fingerprint matches one of the pinned certificates for the provider package.
     * Compares the fingerprint against known valid certificates hashes to validate the authenticity of the identity
     * provider app.
     *
     * @param packageName Identity Provider package name
     * @param fingerprint The SHA-256 fingerprint of the certificate to check.
     * @return true if given fingerprint is pinned, false - otherwise
     */
    private static boolean matchesSignature(String packageName, String fingerprint) {
        // Each package has its own pin set, so a certificate pinned for one package never passes
        // for another; comparison ignores case, and an unknown package name is always rejected.
        switch (packageName) {
            case "com.imprivata.imda":
                return fingerprint.equalsIgnoreCase(
                        "CC:9F:2C:9B:98:72:36:90:9B:F6:44:7C:B0:94:CF:5B:3C:0E:CF:8D:E7:52:E7:F9:4E:7D:46:98:E1:12:85:9A")
                        || fingerprint.equalsIgnoreCase(
                        "93:2B:E1:D7:15:B2:EB:06:08:2D:24:A6:00:33:AB:8C:6F:6C:F8:99:06:84:74:47:5B:51:11:11:BC:B1:77:EA");
            case "com.imprivata.locker":
                return fingerprint.equalsIgnoreCase(
                        "BB:C8:19:3B:14:2D:67:0E:8C:F5:7E:84:F5:21:75:2A:71:D1:56:BA:08:D1:4C:F5:3A:01:52:25:5D:EE:06:CF")
                        || fingerprint.equalsIgnoreCase(
                        "35:C0:9E:D6:B8:9B:47:C8:90:7B:6D:89:48:D4:51:80:E9:13:05:95:9F:9B:2D:77:95:FD:88:DB:9A:4C:08:BC");
            // The two staging packages accept one and the same single fingerprint.
            case "com.imprivata.locker.staging":
                return fingerprint.equalsIgnoreCase(
                        "81:FB:9C:E6:DB:F4:34:B6:4F:A7:50:BA:E5:54:97:83:F0:3B:BA:66:C7:EE:97:F6:9B:D4:17:C9:26:20:1A:BC");
            case "com.imprivata.imda.staging":
                return fingerprint.equalsIgnoreCase(
                        "81:FB:9C:E6:DB:F4:34:B6:4F:A7:50:BA:E5:54:97:83:F0:3B:BA:66:C7:EE:97:F6:9B:D4:17:C9:26:20:1A:BC");
            default:
                return false;
        }
    }

    /**
     * Finds the installed identity service provider package.
     *
     * @param pm Android Package Manager
     * @return Installed identity service provider package name or null if not found
     */
    @SuppressWarnings("all")
    private static String findProviderPackage(final PackageManager pm) {
        // Candidates are checked in this fixed order; each one must be installed and must pass
        // isPackageTrusted to be kept.
        final List<String> supportedApps = new ArrayList<>();
        supportedApps.add("com.imprivata.imda");
        supportedApps.add("com.imprivata.imda.staging");
        supportedApps.add("com.imprivata.locker");
        supportedApps.add("com.imprivata.locker.staging");

        // TreeMap used for sorting apps based on installation time, in case of multiple app versions installed
        final TreeMap<Long, String> installedAppsSortedByInstallTime = new TreeMap<>();

        for (String app : supportedApps) {
            PackageInfo packageInfo = getPackageInfoOrNull(pm, app);

            if (packageInfo != null && isPackageTrusted(packageInfo)) {
                // Keys are first install times, so if two passing packages share a time, the one
                // later in the list above replaces the earlier entry.
                installedAppsSortedByInstallTime.put(packageInfo.firstInstallTime, packageInfo.packageName);
            }
        }

        // Returns null when no package is both installed and passing, which makes
        // isProviderAvailable report false.
        if (installedAppsSortedByInstallTime.isEmpty()) {
            Logger.logInfo("Can't find any Identity Service Provider");
            return null;
        }

        // firstEntry holds the smallest install time, so the earliest installed passing package
        // wins; for example, install times 1000 and 2000 select the package installed at 1000.
        final Map.Entry oldest = installedAppsSortedByInstallTime.firstEntry();
        return oldest != null ? (String) oldest.getValue() : null;
    }

    /**
     * Retrieves signing hashes by package info.
     * In case if the package is signed by multiple signers - uses APK contents signers.
     *
     * @param packageInfo Android Package Info
     * @return The hashes of the package
     */
    private static Set<String> getSigningHashes(final PackageInfo packageInfo) {
        Signature[] signatures;
        // With several current signers only the APK contents signers are hashed; with one signer
        // the rotation history is used, so a package whose key was rotated still passes if any
        // certificate in that history is pinned.
        if (packageInfo.signingInfo.hasMultipleSigners()) {
            Logger.logWarning("Identity Service Provider " + packageInfo.packageName + " has multiple signers");
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            // signing certificate history covers signing certificate rotation
            signatures = packageInfo.signingInfo.getSigningCertificateHistory();
        }

        // Null and empty both return null, which isPackageTrusted treats as a failed check.
        if (signatures == null) {
            Logger.logInfo("Failed to retrieve signatures for package: " + packageInfo.packageName +
                    ", signatures is null");
            return null;
        }
        if (signatures.length == 0) {
            Logger.logInfo("Failed to retrieve signatures for package: " + packageInfo.packageName +
                    ", signatures are empty");
            return null;
        }

        // The hashing step works with the signing certificates chosen above.
        return getSignatureHashes(packageInfo, signatures);
    }

    /**
     * Retrieves the signature hashes from given Android signatures.
     *
     * @param packageInfo Android package info object
     * @param signatures  Android signatures
     * @return List of signature hashes
     */
    private static Set<String> getSignatureHashes(final PackageInfo packageInfo, final Signature[] signatures) {
        // create set of signature hashes, including signing certificates rotation history
        Set<String> signatureHashes = new HashSet<>();
        // Each signature holds certificate bytes; they are parsed as X.509 and the full encoding
        // is digested with SHA-256, then formatted by bytesToHex into the same colon-separated
        // upper-case form as the pinned values.
        for (Signature signature : signatures) {
            final byte[] signatureBytes = signature.toByteArray();
            final InputStream input = new ByteArrayInputStream(signatureBytes);

            final CertificateFactory certificateFactory;
            // A failure to get the factory or to parse any one certificate discards the whole set
            // by returning null, while a digest or encoding failure only skips that one
            // certificate.
            try {
                certificateFactory = CertificateFactory.getInstance("X509");
            } catch (CertificateException e) {
                Logger.logError("Failed to retrieve certificate factory", e);
                return null;
            }

            final X509Certificate x509Certificate;
            try {
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(input);
            } catch (CertificateException e) {
                Logger.logError("Failed to retrieve certificate for package: " + packageInfo.packageName, e);
                return null;
            }

            try {
                final MessageDigest md = MessageDigest.getInstance("SHA256");
                final String certificateFingerPrint = bytesToHex(md.digest(x509Certificate.getEncoded()));
                // A certificate whose hex string came out empty is skipped, so empty strings never
                // enter the set.
                if (certificateFingerPrint.isEmpty()) {
                    Logger.logInfo("Failed to read signature bytes for package: " + packageInfo.packageName);
                    continue;
                }
                signatureHashes.add(certificateFingerPrint);
            } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                Logger.logError("Failed to retrieve hash for package: " + packageInfo.packageName, e);
            }
        }

        // May be empty if every certificate was skipped; isPackageTrusted treats empty the same as
        // null.
        return signatureHashes;
    }

    /**
     * Returns PackageInfo instance for given app name or null (if not found).
     *
     * @param packageManager Android Package Manager
     * @param packageName    Android application name
     * @return Android PackageInfo instance
     */
    private static PackageInfo getPackageInfoOrNull(final PackageManager packageManager, final String packageName) {
        try {
            // GET_SIGNING_CERTIFICATES makes the result carry signingInfo, which getSigningHashes
            // reads; a package that is not installed raises NameNotFoundException and is reported
            // as null.
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo == null) {
                Logger.logDebug("Package info for app: " + packageName + " is null");
            }
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logDebug(packageName + " is not installed");
            return null;
        }
    }

    /**
     * Returns component name for certain identity service provider on the device. Returns provider where the
     * singleton is stored (if any), otherwise check if certain provider instance is available on the device, and would
     * return it that case.
     *
     * @param context Android application context
     * @return service component
     */
    public static ComponentName getServiceComponent(final Context context) {
        // A null context throws rather than returning null, matching isProviderAvailable.
        if (context == null) {
            throw new InvalidParameterException("Can't get service component: Context parameter is null");
        }

        // A cached package is rechecked against the current install; if it was removed or no
        // longer matches a pin, null is returned without rescanning for another provider.
        if (providerPackage != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Logger.logInfo("Can't get service component: Error obtaining PackageManager");
                return null;
            }

            if (!isProviderValid(pm, providerPackage)) {
                Logger.logInfo("Can't get service component: Found provider is not supported");
                return null;
            }

            return buildServiceComponent(providerPackage);

        } else {
            // Without a cache, isProviderAvailable runs the scan and stores its result in
            // providerPackage, which must happen before buildServiceComponent reads that field.
            if (isProviderAvailable(context)) {
                return buildServiceComponent(providerPackage);
            } else {
                Logger.logInfo("Can't get service component: Service is not available");
                return null;
            }
        }
    }

    /**
     * Returns {@link ComponentName} for provider package
     *
     * @param providerPackageName package name for current identity provider app
     * @return {@link ComponentName} instance for package name
     */
    private static ComponentName buildServiceComponent(final String providerPackageName) {
        // Maps each supported package to its service class; both variants of a package family
        // share one class name, and an unsupported name yields null.
        switch (providerPackageName) {
            case "com.imprivata.imda":
                return new ComponentName("com.imprivata.imda",
                        "com.imprivata.imda.sdk.MdaIdentityService");
            case "com.imprivata.imda.staging":
                return new ComponentName("com.imprivata.imda.staging",
                        "com.imprivata.imda.sdk.MdaIdentityService");
            case "com.imprivata.locker":
                return new ComponentName("com.imprivata.locker",
                        "com.imprivata.locker.sdk.LockerIdentityService");
            case "com.imprivata.locker.staging":
                return new ComponentName("com.imprivata.locker.staging",
                        "com.imprivata.locker.sdk.LockerIdentityService");
            default:
                return null;
        }
    }

    /**
     * Takes application context and identifies if supported identity service provider is available on user device.
     *
     * @param context Application Context
     * @return true if any provider is available on user device, otherwise false
     */
    public static boolean isProviderAvailable(final Context context) {
        if (context == null) {
            throw new InvalidParameterException("Context parameter is null");
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            Logger.logInfo("Error obtaining PackageManager");
            return false;
        }
        // A cached package that still passes skips the scan; otherwise a fresh scan overwrites the
        // field, possibly back to null when nothing qualifies.
        if (providerPackage != null && isProviderValid(pm, providerPackage)) {
            return true;
        } else {
            providerPackage = findProviderPackage(pm);
            return providerPackage != null;
        }
    }

    /**
     * Checks if provider app is installed on the device and has a trusted signature
     *
     * @param pm           Android Package Manager
     * @param appToBeFound Application package name
     * @return true if app is installed on the device and has a trusted signature, otherwise - false
     */
    private static boolean isProviderValid(final PackageManager pm, final String appToBeFound) {
        // Being installed is not enough: the package must also pass the fingerprint check.
        PackageInfo packageInfo = getPackageInfoOrNull(pm, appToBeFound);
        if (packageInfo == null) {
            Logger.logDebug("Can't find package info for Identity Service Provider: " + appToBeFound);
            return false;
        }

        return isPackageTrusted(packageInfo);
    }

    /**
     * Determines if a given Android package is trusted by validating its signatures.
     * Compares signing certificate fingerprints against a pre-approved list of valid certificates to ensure that the
     * package is signed by a trusted authority.
     *
     * @param packageInfo Android package info object
     * @return true if the package is trusted (one or more of its signatures match the pre-approved list), otherwise
     * false.
     */
    private static boolean isPackageTrusted(final PackageInfo packageInfo) {
        // One matching fingerprint is enough, and mismatches only log a warning, so a package with
        // an old and a rotated certificate passes if either one is pinned.
        final Set<String> fingerprints = getSigningHashes(packageInfo);
        if (fingerprints == null) {
            Logger.logInfo("Failed to retrieve hashes for package: " + packageInfo.packageName +
                    ", fingerprints are null");
            return false;
        }
        if (fingerprints.isEmpty()) {
            Logger.logInfo("Failed to retrieve hashes for package: " + packageInfo.packageName +
                    ", fingerprints are empty");
            return false;
        }

        // Match against each fingerprint
        for (String fingerprint : fingerprints) {
            // The package's own name selects which pin set the fingerprint is compared against.
            if (matchesSignature(packageInfo.packageName, fingerprint)) {
                return true;
            } else {
                Logger.logWarning("Signature doesn't match, service provider package: " + packageInfo.packageName);
            }
        }

        return false;
    }

    /**
     * Takes array of bytes and converts it into hex-representation
     *
     * @param bytes Byte array
     * @return String hex-encoded hash
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte takes two hex digits plus a colon, except the last, so a 32-byte SHA-256
        // digest yields 32*2 + 31 = 95 characters.
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so the branches below normalize to
            // exactly two digits: 10 gives a, padded to 0a and upper-cased to 0A, while -1 gives
            // ffffffff and is cut to its last two characters, FF.
            String s = Integer.toHexString((int) bytes[i]);
            int l = s.length();
            if (l == 1) {
                s = "0" + s;
            } else if (l > 2) {
                s = s.substring(l - 2, l);
            }
            stringBuilder.append(s.toUpperCase());
            // Colons go only between bytes, so the bytes 0x0A and 0xFF produce 0A:FF with no
            // trailing separator.
            if (i < bytes.length - 1) {
                stringBuilder.append(':');
            }
        }

        return stringBuilder.toString().trim();
    }
}
