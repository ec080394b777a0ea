/*
 * Turns a password into a text form and back. One shared AES key is built once in the private
 * constructor, and each encryption gets a fresh random IV. getInstance hands out the single
 * instance, and decryptString expects exactly the layout that encryptString writes.
 */
package com.elnelor.mobile.ccpanel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored passwords (AES-GCM). The key is the SHA-256 of this class's name, so what
 * one run stores the next can read. The text form is Base64 of the random IV followed by the
 * ciphertext.
 */
public class EncryptionDecryption {
    private static final int IV_LENGTH = 12;
    private static EncryptionDecryption instance;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private EncryptionDecryption() {
        try {
            // The 32-byte digest makes a 256-bit AES key; any failure here surfaces as an
            // IllegalStateException from getInstance.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(EncryptionDecryption.class.getName().getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized EncryptionDecryption getInstance() {
        if (instance == null) {
            instance = new EncryptionDecryption();
        }
        return instance;
    }

    public String encryptString(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal appends a 128-bit tag to the ciphertext, so the sealed bytes are the
            // plaintext length plus 16; decryption fails if any byte changes.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives "" for text that is not one of encryptString's results.
     */
    public String decryptString(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the rest, tag included, is decrypted. Short input,
            // a bad tag or bad Base64 throws and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
