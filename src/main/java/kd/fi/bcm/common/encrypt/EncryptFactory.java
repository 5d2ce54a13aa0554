/*
 * Hands out Encrypt implementations by name; the only name accepted yields an MD5 hex digest of
 * the text's UTF-8 bytes, so equal text always gives an equal key.
 */
package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 按名称取编码方式：Encrypt_Five 为 MD5 摘要（32 位小写十六进制）
 */
public class EncryptFactory {

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        if ("Encrypt_Five".equals(name)) {
            return EncryptFactory::md5;
        }
        // Any other name, including null, fails here instead of falling back to a default.
        throw new IllegalArgumentException("unknown encrypt: " + name);
    }

    private static String md5(String text) {
        try {
            // A new MessageDigest is created on each call, so concurrent callers share no digest
            // state.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking to 0..255 and padding to two digits turns the 16-byte digest into 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }
}
