/*
 * Both fields are built once, when the class is first initialised; any failure is rethrown, so
 * class initialisation fails instead of leaving the fields null.
 */
package com.wellara.core.network.utils;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS context on the platform's default trust manager (the system CAs).
 */
public class SSLFactory {
    public static X509TrustManager xtm;
    public static SSLContext sslContext;

    static {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the system CAs.
            factory.init((KeyStore) null);
            // Keeps the first X509 trust manager the factory returns; the context below is
            // initialised with it.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    xtm = (X509TrustManager) manager;
                    break;
                }
            }
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider choose its default source.
            sslContext.init(null, new TrustManager[]{xtm}, null);
        } catch (Exception e) {
            throw new IllegalStateException("can't create the default SSLContext", e);
        }
    }
}
