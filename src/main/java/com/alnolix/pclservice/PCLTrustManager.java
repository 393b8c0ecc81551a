/*
 * Loads one X.509 CA certificate from a stream into a new in-memory key store and uses it as the
 * only trust anchor for TLS chain checks. Client and server chains take the same path: the chain
 * becomes a CertPath and the PKIX validator checks it against that store, with revocation checking
 * off. Any validation failure is raised as a CertificateException, which is how an
 * X509TrustManager rejects a peer.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

class PCLTrustManager implements X509TrustManager {

    private KeyStore trustStore = null;
    final static String TAG = "PCLSERVICELIB_2.09.02";

    public PCLTrustManager(InputStream is) {

        X509Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the stream is read, and the stream is left open for
            // the caller.
            ca = (X509Certificate) cf.generateCertificate(is);
            PclService.PclLog.d(TAG, "ca = " + ca.toString());

            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; a KeyStore must be loaded before
            // setCertificateEntry, which otherwise throws KeyStoreException.
            trustStore.load(null);
            // The subject distinguished name serves as the alias, so the CA is stored as a trusted
            // certificate entry.
            trustStore.setCertificateEntry(ca.getSubjectX500Principal().getName(), ca);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertPathValidator cpv = null;
        CertPath cp = null;
        PKIXParameters params = null;

        try {
            cpv = CertPathValidator.getInstance("PKIX");
            //chain is an array of X509Certificate
            //check if the last certificate in the chain (root) is trusted
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cp = cf.generateCertPath(Arrays.asList(chain));
            // Each trusted certificate entry in the store becomes a trust anchor for the
            // validator.
            params = new PKIXParameters(trustStore);
            // No CRL or OCSP lookup is made, so a revoked but otherwise valid chain still passes.
            params.setRevocationEnabled(false);
        } catch (KeyStoreException ex) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(ex));
        } catch (InvalidAlgorithmParameterException ex) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(ex));
        } catch (NoSuchAlgorithmException ex) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(ex));
        }

        try {
            cpv.validate(cp, params);
        } catch (CertPathValidatorException ex) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(ex));
            // Wrapping the cause lets the TLS layer abort the handshake while keeping the
            // validator's reason.
            throw new CertificateException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            PclService.PclLog.e(TAG, Log.getStackTraceString(ex));
            throw new CertificateException(ex);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Same validation against the loaded CA as for clients
        checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no acceptable issuers to the peer.
        return new X509Certificate[0];
    }

}
