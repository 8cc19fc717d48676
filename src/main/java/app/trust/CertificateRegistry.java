/*
 * Single shared holder that extracts display fields from X.509 certificates, keeps a persisted
 * list of accepted certificate keys, and remembers the key and description of the last certificate
 * rejected by ChainValidatingTrustManager. The list is stored through WebApiSettings as a JSON
 * array of strings in its untrusted-certificates setting, and every call reads or rewrites it in
 * full. The rejected-certificate fields live only in memory and each new rejection overwrites
 * them.
 */
package app.trust;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import webapi.WebApiSettings;

public class CertificateRegistry {  // This class Is a singleton for Store Certificate Details in Local Storage

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile CertificateRegistry instance = null;
    private String issuerSerialKey = null;
    private String certificateDetails = null;


    private CertificateRegistry() {
    }

    public static CertificateRegistry getInstance() {
        if (instance == null) {
            synchronized (CertificateRegistry.class) {
                if (instance == null) {
                    instance = new CertificateRegistry();
                }
            }
        }
        return instance;
    }

    public String getIssuerCommonName(X509Certificate certificate) {
        // The DN is split on commas, and each part containing CN= contributes the text after its
        // equals sign, with the last such part winning; CN=Example CA, O=Example Org yields
        // Example CA, and a DN with no CN part yields null.
        String[] data = certificate.getIssuerDN().getName().split(",");
        String issuerName = null;
        for (String str : data) {
            if (str.contains("CN=")) {
                String[] substr = str.split("=");
                issuerName = substr[1];
            }
        }
        return issuerName;
    }

    //added for Get Issuer O
    public String getIssuerOrganization(X509Certificate certificate) {
        // Same parsing keyed on O=, so the example DN above yields Example Org.
        String[] data = certificate.getIssuerDN().getName().split(",");
        String issuerName = null;
        for (String str : data) {
            if (str.contains("O=")) {
                String[] substr = str.split("=");
                issuerName = substr[1];
            }
        }
        return issuerName;
    }

    //Added For Subject CN
    public String getSubjectCommonName(X509Certificate certificate) {
        // Same parsing applied to the subject DN instead of the issuer DN.
        String[] data = certificate.getSubjectDN().getName().split(",");
        String subjectCN = null;
        for (String str : data) {
            if (str.contains("CN=")) {
                String[] substr = str.split("=");
                subjectCN = substr[1];
            }
        }
        return subjectCN;
    }

    //Added For Subject O
    public String getSubjectOrganization(X509Certificate certificate) {
        String[] data = certificate.getSubjectDN().getName().split(",");
        String subjectO = null;
        for (String str : data) {
            if (str.contains("O=")) {
                String[] substr = str.split("=");
                subjectO = substr[1];
            }
        }
        return subjectO;
    }

    public boolean isWhitelisted(String key) {
        String jsonString = WebApiSettings.getInstance().getUntrustedCertificates();
        // A null or empty stored list means nothing is accepted; matching is exact string equality
        // on the whole key.
        List<String> whitelist = new Gson().fromJson(jsonString, new TypeToken<List<String>>() {}.getType());

        return !isEmptyList(whitelist) && whitelist.contains(key);
    }

    public void addToWhitelist(String key) {
        String whitelistJson = WebApiSettings.getInstance().getUntrustedCertificates();
        Gson gson = new Gson();

        List<String> whitelist = gson.fromJson(whitelistJson, new TypeToken<List<String>>() {}.getType());
        // A null parse result starts a new list; the key is appended without a duplicate check,
        // and the whole list is written back.
        if (whitelist == null) whitelist = new ArrayList<>();

        whitelist.add(key);
        WebApiSettings.getInstance().setUntrustedCertificates(gson.toJson(whitelist));
    }

    private boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public String getExpiryDate(X509Certificate certificate) {
        // Date.toLocaleString makes the text depend on the device locale and time zone;
        // getValidFromDate behaves the same way.
        String dateString = certificate.getNotAfter().toLocaleString();
        return dateString;
    }

    //Added for Valid From
    public String getValidFromDate(X509Certificate certificate) {
        String dateString = certificate.getNotBefore().toLocaleString();
        return dateString;
    }


    //Added for Serial Number
    public String getSerialNumber(X509Certificate certificate) {
        // BigInteger.toString gives the serial number in decimal.
        return certificate.getSerialNumber().toString();
    }

    public String getCertificateDetails() {
        return certificateDetails;
    }

    public String getIssuerSerialKey() {
        return issuerSerialKey;
    }

    /**
     * ChainValidatingTrustManager sets this, together with the issuer serial key, just before it
     * rethrows a rejection.
     */
    public void setCertificateDetails(String details) {
        this.certificateDetails = details;
    }

    public void setIssuerSerialKey(String key) {
        this.issuerSerialKey = key;

    }


}
