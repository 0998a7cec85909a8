/*
 * Accepts a certificate chain when either the platform's default trust store or the given key
 * store accepts it. Each check asks the system manager first and turns to the local one only when
 * the system manager throws CertificateException.
 */
package heise.utils;

import com.google.common.collect.ObjectArrays;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts what the system's default trust manager trusts, and what the given key store trusts. */
public class CombinedTrustManager implements X509TrustManager {

    private final X509TrustManager systemTrustManager;
    private final X509TrustManager localTrustManager;

    public CombinedTrustManager(KeyStore localKeyStore) throws GeneralSecurityException {
        // Passing null to TrustManagerFactory.init makes the factory use the platform's default
        // trust store.
        systemTrustManager = createTrustManager(null);
        localTrustManager = createTrustManager(localKeyStore);
    }

    private static X509TrustManager createTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first X509TrustManager the factory returns is used, and a factory with none makes
        // the constructor throw.
        for (TrustManager trustManager : factory.getTrustManagers())
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            systemTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // If the local check fails too, its exception propagates and the system's exception is
            // dropped. Exceptions other than CertificateException from the system check are not
            // caught.
            localTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            systemTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            localTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The system's issuers come first in the combined array, followed by the local ones.
        return ObjectArrays.concat(systemTrustManager.getAcceptedIssuers(), localTrustManager.getAcceptedIssuers(),
                                   X509Certificate.class);
    }
}
