/*
 * Builds an in-memory key store from the certificates bundled as assets the first time it is
 * requested. One instance per process shares the loaded store, and getKeyStore is synchronized so
 * the store is built only once.
 */
package heise.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import timber.log.Timber;

/** A key store with the app's own trusted certificates: every file in the assets folder "certs". */
public class HeiseKeystore {

    private static final String CERTS_FOLDER = "certs";

    private static HeiseKeystore instance;

    private final Context context;
    private KeyStore keyStore;

    public static synchronized HeiseKeystore getInstance(Context context) {
        if (instance == null) {
            instance = new HeiseKeystore(context.getApplicationContext());
        }
        return instance;
    }

    private HeiseKeystore(Context context) {
        this.context = context;
    }

    public synchronized KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty store, and nothing is read from disk.
            store.load(null, null);

            AssetManager assets = context.getAssets();
            String[] names = assets.list(CERTS_FOLDER);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // A null listing is treated as an empty folder, which gives an empty store.
            for (String name : names == null ? new String[0] : names) {
                try (InputStream in = assets.open(CERTS_FOLDER + "/" + name)) {
                    // Taking store.size() before each insertion keeps aliases unique: two
                    // certificates in "a.pem" become "a.pem-0" and "a.pem-1", and the next file
                    // starts at 2.
                    for (Certificate certificate : factory.generateCertificates(in))
                        store.setCertificateEntry(name + "-" + store.size(), certificate);
                }
                Timber.d("Loaded certificates from %s", name);
            }
            // The field is set only after all files have loaded. If a file fails, the exception
            // propagates, keyStore stays null and the next call starts over.
            keyStore = store;
        }
        return keyStore;
    }
}
