/*
 * Decrypts a byte array with Blowfish, using a key given as a string at construction. Each decrypt
 * call builds a fresh Cipher, so no cipher state is shared between calls.
 */
package com.motorola.camera;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * decrypts data with the Blowfish algorithm
 */

public class Blowfish {

    private static final String CHAR_SET = "UTF-8";
    private static final String ALG = "Blowfish";
    private static final String IV = "AAAAAAAA";
    private static final String ALG_PROVIDER = "Blowfish";

    private final String mEncryptionKey;

    public Blowfish(String encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public byte[] decrypt(byte[] encryptedId) throws Exception {
        Cipher cipherAlg = Cipher.getInstance(ALG_PROVIDER);
        // The key bytes are the UTF-8 encoding of the key string, so a null key fails here on
        // every call.
        SecretKeySpec secretKey = new SecretKeySpec(mEncryptionKey.getBytes(CHAR_SET), ALG);
        AlgorithmParameterSpec iv = new IvParameterSpec(IV.getBytes(CHAR_SET));
        cipherAlg.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // doFinal decrypts the whole input in one step and throws if it cannot be processed.
        return cipherAlg.doFinal(encryptedId);
    }
}
