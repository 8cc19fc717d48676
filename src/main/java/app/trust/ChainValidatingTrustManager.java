/*
 * X509TrustManager for server connections that accepts a leaf certificate at once if its Base64
 * encoding is in CertificateRegistry's stored list. Otherwise it tries the platform's default
 * trust manager, and as a last step validates the chain with PKIX against the key store given to
 * the constructor. Servers may send certificates in any order, so the chain is first reordered
 * leaf-first by matching issuer and subject names. When every check fails, the leaf's key and a
 * readable description are left in CertificateRegistry and the default manager's exception is
 * rethrown.
 */
package app.trust;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ChainValidatingTrustManager implements X509TrustManager {

    private final KeyStore keyStore;
    private final X509TrustManager defaultTrustManager;

    public ChainValidatingTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.keyStore = keyStore;

        // A null KeyStore makes the factory use the platform's default trust store; the first
        // trust manager it returns is cast to X509TrustManager.
        final TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init((KeyStore) null);
        defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

    }

    /**
     * @return top certificate from certificate chain
     */
    private X509Certificate findTopCertificate(List<X509Certificate> certificateList) {
        // A certificate is the top when no certificate in the list names it as issuer's subject,
        // or when the first such match is itself, as for a self-signed root.
        for (X509Certificate certificate : certificateList) {
            X509Certificate issuer = findIssuerCertificate(certificate, certificateList);
            if (issuer == null || issuer.equals(certificate)) return certificate;
        }
        return null;
    }

    /**
     * @return Find the certificate that this one has signed
     */
    private X509Certificate findChildCertificate(X509Certificate candidate, List<X509Certificate> certificateList) {
        for (X509Certificate certificate : certificateList) {
            Principal parentDN = candidate.getSubjectDN();
            Principal childDN = certificate.getIssuerDN();
            // Excluding the candidate itself keeps a self-signed root from being returned as its
            // own child.
            if (childDN.equals(parentDN) && !certificate.equals(candidate)) {
                return certificate;
            }
        }
        return null;
    }

    private X509Certificate findIssuerCertificate(X509Certificate certificate, List<X509Certificate> certificateList) {
        for (X509Certificate issuerCert : certificateList) {
            if (issuerCert.getSubjectDN().equals(certificate.getIssuerDN())) {
                return issuerCert;
            }
        }
        return null;
    }

    /**
     * Function to Generate Certificate Chain
     */

    private X509Certificate[] buildCertificateChain(X509Certificate[] certificateList) {
        // The result has the input's length and is filled from the last slot backward: top
        // certificate last, then each child one slot earlier, giving leaf-first order.
        X509Certificate[] fullCertificateChain = new X509Certificate[certificateList.length];
        List<X509Certificate> certificates = Arrays.asList(certificateList);

        int position = certificateList.length - 1;
        X509Certificate topCertificate = findTopCertificate(certificates);
        if (topCertificate != null) {
            fullCertificateChain[position] = topCertificate;

            while (true) {
                // Example: input root, leaf, intermediate puts root at slot 2, intermediate at 1
                // and leaf at 0, then stops when the leaf has no child; the loop also stops at
                // slot 0, and slots never reached stay null.
                X509Certificate current = findChildCertificate(topCertificate, certificates);
                if (current != null && (position > 0)) {
                    fullCertificateChain[--position] = current;
                    topCertificate = current;
                } else
                    break;
            }
        }
        return fullCertificateChain;
    }

    /**
     * Accepts whitelisted certificates; otherwise tries the default trust manager and then PKIX validation
     * against the key store, recording the certificate details when both fail.
     *
     * @param certificateList server certificate chain
     * @param authType        key exchange algorithm
     * @throws CertificateException
     */

    @Override
    public void checkServerTrusted(X509Certificate[] certificateList, String authType) throws CertificateException {
        // Leaf description of subject CN, subject O, serial, issuer CN, issuer O, valid-from and
        // expiry, joined by underscores and built before any check so the failure path can store
        // it.
        String certificate = CertificateRegistry.getInstance().getSubjectCommonName(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getSubjectOrganization(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getSerialNumber(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getIssuerCommonName(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getIssuerOrganization(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getValidFromDate(certificateList[0]) +
                "_" + CertificateRegistry.getInstance().getExpiryDate(certificateList[0]);

        String keyString = Base64.getEncoder().encodeToString(certificateList[0].getEncoded());// The whole certificate, so only the one accepted matches

        // The key has the same form that addToWhitelist stores, so once it is added, the next
        // check with this leaf returns here without any validation.
        if (CertificateRegistry.getInstance().isWhitelisted(keyString)) {
            return;
        }

        try {
            defaultTrustManager.checkServerTrusted(certificateList, authType);
        } catch (CertificateException ce) {
            try {
                X509Certificate[] orderedCertificateList = buildCertificateChain(certificateList);
                CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                CertPath trustedCertPath = certificateFactory.generateCertPath(Arrays.asList(orderedCertificateList));

                // Runs only after the default manager rejects the chain, with revocation checking
                // enabled for this PKIX pass.
                PKIXParameters pkixParameters = new PKIXParameters(this.keyStore);
                pkixParameters.setRevocationEnabled(true);

                certPathValidator.validate(trustedCertPath, pkixParameters);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in this block, including chain building or parameter setup, records
                // the leaf's key and description and then rethrows the default manager's
                // exception, not this one.
                CertificateRegistry.getInstance().setIssuerSerialKey(keyString);
                CertificateRegistry.getInstance().setCertificateDetails(certificate);
                throw ce;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
