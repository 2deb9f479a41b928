/*
 * Decrypts Base64 ciphertext with a fixed passphrase held in decrypt. A fresh AesCipher is used
 * per call, so no key state carries over between calls, and every crypto exception reaches the
 * caller unchanged.
 */
package com.dratara.app.xgapp.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AesUtil {

    /**
     * 对数据进行解密
     */
    public static String decrypt(String ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = "YOUR_AES_KEY";

        AesCipher aesCipher = new AesCipher();

        return aesCipher.decrypt(ciphertext, key);
    }
}
