/*
 * Process-wide 3DES helper in ECB mode without padding: getInstance lazily builds one object whose
 * SecretKeyFactory is created once and reused, while encrypt and decrypt build a key spec and a
 * Cipher on every call. Both methods are synchronized on the instance, so calls run one at a time,
 * and every failure is printed and reported as a null result.
 */
package com.pelnofen.trustfinger.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {

    private static volatile TripleDesCipher instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second check inside the lock stops two threads from both creating one.
     */
    public static TripleDesCipher getInstance() {
        if (instance == null) {
            synchronized (TripleDesCipher.class) {
                if (instance == null) {
                    instance = new TripleDesCipher();
                }
            }
        }
        return instance;
    }

    /**
     * 3DES密钥工厂，创建失败时为null
     * 使用ECB/NoPadding，只能加解密长度为8个字节的倍数长度数据
     */
    private SecretKeyFactory keyFactory = null;

    private TripleDesCipher() {
        try {
            keyFactory = SecretKeyFactory.getInstance("desede");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 加密方法
     *
     * @param key  加密密钥
     * @param data 要加密的数据
     * @return 返回加密后的byte数组，失败时返回null
     */
    public final synchronized byte[] encrypt(byte[] key, byte[] data) {
        if (keyFactory == null) {
            return null;
        }
        try {
            // DESedeKeySpec needs at least 24 key bytes and uses the first 24; a shorter or null
            // key throws, which ends in a null result.
            DESedeKeySpec keySpec = new DESedeKeySpec(key);
            Cipher cipher = Cipher.getInstance("desede/ECB/NoPadding");
            SecretKey temp = keyFactory.generateSecret(keySpec);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, temp);
            // With NoPadding, data whose length is not a multiple of 8 makes doFinal throw and the
            // method return null; otherwise the output length equals the input length.
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密函数
     *
     * @param key  解密密钥
     * @param data 要解密的数据
     * @return 返回解密后的byte数组，失败时返回null
     */
    public final synchronized byte[] decrypt(byte[] key, byte[] data) {
        if (keyFactory == null) {
            return null;
        }
        // A null key is rejected here before the key spec is built; with other bad keys the
        // exception path below also returns null.
        if (key == null) {
            return null;
        }
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec(key);
            Cipher cipher = Cipher.getInstance("desede/ECB/NoPadding");
            SecretKey temp = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, temp);
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

}
