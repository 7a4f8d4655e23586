/*
 * Finds a certificate chain for a target using only the certificates it is handed. Every
 * self-signed certificate among them becomes a trust anchor, and the JDK's PKIX builder searches
 * the same collection for a path to one of those anchors. build must run first: until a build
 * succeeds, both getters return null. A failed build leaves the results of any earlier successful
 * build in place.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate path from a target to a self-signed certificate among those given.
 */
final class ChainBuilder {

    private List<? extends Certificate> path = null;

    private Certificate trustedCertificate = null;

    /*
     * Throws CertificateException when no path leads to a self-signed certificate, and
     * InvalidAlgorithmParameterException when none of the certificates is self-signed.
     */
    void build(X509Certificate target, Collection<?> certs)
            throws CertificateException, InvalidAlgorithmParameterException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object cert : certs) {
            // Every element must be an X509Certificate, or this cast throws ClassCastException.
            X509Certificate x509 = (X509Certificate) cert;
            // A certificate counts as self-signed here when its subject and issuer names are
            // equal. Its signature is not checked at this step.
            if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
                anchors.add(new TrustAnchor(x509, null));
            }
        }
        X509CertSelector selector = new X509CertSelector();
        // Setting the whole certificate makes the builder look for a path that ends at exactly
        // this target.
        selector.setCertificate(target);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        // Revocation checking is off, so no CRL or OCSP lookup takes part in the build.
        params.setRevocationEnabled(false);
        try {
            // The same collection serves as the store from which the target and any intermediates
            // are drawn.
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX")
                    .build(params);
            // The path runs from the target toward the anchor and leaves the anchor out. For that
            // reason the anchor's certificate is kept separately.
            path = result.getCertPath().getCertificates();
            trustedCertificate = result.getTrustAnchor().getTrustedCert();
        } catch (CertPathBuilderException | NoSuchAlgorithmException e) {
            // Both a builder failure and a missing PKIX implementation are reported as
            // CertificateException, with the original exception kept as the cause.
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /*
     * The path from the target up to, not including, the trusted certificate.
     */
    List<? extends Certificate> getPath() {
        return path;
    }

    Certificate getTrustedCertificate() {
        return trustedCertificate;
    }
}
