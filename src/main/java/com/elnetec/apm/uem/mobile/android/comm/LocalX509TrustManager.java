/*
 * Wraps the platform's default X509 trust manager, built over the given key store, and forwards
 * client checks, issuer lists and server checks to it. The server check is skipped entirely when
 * anyCert is set. The constructor keeps the first X509TrustManager the factory yields; when it
 * yields none, delegate stays null.
 */
package com.elnetec.apm.uem.mobile.android.comm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's certificate against the given key store (the system's when null), or
 * accepts any certificate when the agent was started with anyCert.
 */
public class LocalX509TrustManager implements X509TrustManager
{
    public final X509TrustManager delegate;
    public final boolean anyCert;

    public LocalX509TrustManager(KeyStore keyStore, boolean anyCert) throws NoSuchAlgorithmException, KeyStoreException
    {
        this.anyCert = anyCert;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null key store makes the factory fall back to the system's default trust
        // anchors.
        factory.init(keyStore);
        X509TrustManager found = null;
        // The factory can return several managers of different kinds, so only an X509 one is
        // taken, and the loop stops at the first.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        delegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // With anyCert set, returning without throwing is what accepts the chain, because the JSSE
        // caller treats the absence of a CertificateException as trusted.
        if (!anyCert) {
            delegate.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }
}
