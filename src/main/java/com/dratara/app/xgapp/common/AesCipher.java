/*
 * Encrypts and decrypts strings with AES in CBC mode and carries the ciphertext as Base64. Each
 * call hashes the given passphrase with SHA-256 into a 32-byte AES key, stores it in the key field
 * and uses it at once, so the field only ever holds the latest call's key. createIv supplies the
 * IV for both directions.
 */
package com.dratara.app.xgapp.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private SecretKeySpec key;

    private void initKey(String key) throws NoSuchAlgorithmException {
        MessageDigest sha;
        sha = MessageDigest.getInstance("SHA-256");
        sha.update(key.getBytes(StandardCharsets.UTF_8));

        byte[] passBytes = new byte[32];

        byte[] hashBytes = sha.digest();
        // SHA-256 yields exactly 32 bytes, so the whole digest becomes the key and any passphrase
        // length maps to an AES-256 key.
        System.arraycopy(hashBytes, 0, passBytes, 0, passBytes.length);

        this.key = new SecretKeySpec(passBytes, "AES");
    }

    public String decrypt(String input, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        initKey(key);

        // AES/CBC/PKCS7Padding
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        cipher.init(Cipher.DECRYPT_MODE, this.key, createIv());

        // Decoding with Base64.DEFAULT accepts the line breaks that encrypt writes; a wrong key or
        // damaged input usually fails in doFinal with BadPaddingException.
        byte[] bytes = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String encrypt(String input, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        initKey(key);

        // AES/CBC/PKCS7Padding
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, this.key, createIv());

        // PKCS7 padding rounds up to whole 16-byte blocks: a 5-byte input gives 16 ciphertext
        // bytes, which Base64.DEFAULT writes as 24 characters plus a trailing newline.
        byte[] data = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.encode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public AlgorithmParameterSpec createIv() {
        // The new array is never filled, so every call gets an identical IV, which lets decrypt
        // reverse encrypt without storing the IV.
        byte[] iv = new byte[16];

        return new IvParameterSpec(iv);
    }
}
