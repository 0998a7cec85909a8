/*
 * Turns an encrypted container file on disk into its HTML text. The file's ASCII content is
 * base64-decoded, and its first 16 bytes become the CBC initialisation vector. The rest is
 * decrypted with an AES key that is derived on every call by hashing CONTENT_SECRET, and the
 * result is read as UTF-8.
 */
package heise.content;

import android.content.Context;
import android.util.Base64;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/** Decrypts container HTML: base64 of a 16-byte IV + AES/CBC/PKCS5 cipher text, key SHA-256 of CONTENT_SECRET. */
public final class CryptoTools {

    public static final String CONTENT_SECRET = "magazine-content-secret";

    private static final int IV_LENGTH = 16;

    private CryptoTools() {
    }

    public static String decrypt(Context context, String containerFileUrl, File encryptedFile)
            throws IOException, GeneralSecurityException {
        Timber.d("Decrypting %s", containerFileUrl);
        byte[] data = Base64.decode(Files.asCharSource(encryptedFile, Charsets.US_ASCII).read(), Base64.DEFAULT);
        // A file that decodes to 16 bytes or fewer holds at most an IV and no cipher block, so it
        // is rejected before the cipher is set up.
        if (data.length <= IV_LENGTH) throw new GeneralSecurityException("Encrypted file too short: " + encryptedFile);

        // SHA-256 gives 32 bytes, so the cipher runs as AES-256; the key is recomputed on each
        // call instead of being cached.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(CONTENT_SECRET.getBytes(Charsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
        // The cipher text runs from offset 16 to the end; a wrong key or broken padding surfaces
        // from doFinal as a GeneralSecurityException.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), Charsets.UTF_8);
    }
}
