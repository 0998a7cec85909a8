// Stand-in for java-aes-crypto's AesCbcWithIntegrity (not served): AES-256-CBC + HMAC-SHA256, keys by PBKDF2WithHmacSHA1.
package com.tozny.crypto.android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCbcWithIntegrity {

    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 16;
    private static final int MAC_BYTES = 32;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";

    private AesCbcWithIntegrity() {
    }

    /** An AES key for confidentiality and an HMAC key for integrity. */
    public static final class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    /** Cipher text with its IV and MAC; string form "base64(iv):base64(mac):base64(ciphertext)". */
    public static final class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /** @throws IllegalArgumentException if the string is not in the form toString() gives */
        public CipherTextIvMac(String ivMacCipherText) {
            String[] parts = ivMacCipherText == null ? new String[0] : ivMacCipherText.split(":", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Expected iv:mac:ciphertext");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
            if (iv.length != IV_BYTES || mac.length != MAC_BYTES || cipherText.length == 0) {
                throw new IllegalArgumentException("Malformed iv, mac or ciphertext");
            }
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static SecretKeys generateKeyFromPassword(String password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 2 * KEY_BYTES * 8);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeys(new SecretKeySpec(Arrays.copyOfRange(bytes, 0, KEY_BYTES), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(bytes, KEY_BYTES, 2 * KEY_BYTES), HMAC));
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys.integrityKey));
    }

    /** @throws GeneralSecurityException if the MAC does not match (other keys or altered data) */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys.integrityKey), civ.mac)) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
