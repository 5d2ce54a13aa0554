// Stand-in for the platform's KAESEncrypter (kd.bos.encrypt.impl): AES encryption of stored secrets (passwords); the stand-in uses its own fixed key.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KAESEncrypter {
    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in-aes-key".getBytes(StandardCharsets.UTF_8), "AES");

    public String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
