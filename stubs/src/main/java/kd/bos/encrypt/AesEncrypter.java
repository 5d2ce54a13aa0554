// Stand-in for the platform's AES encrypter (kd.bos.encrypt): AES with the stand-in's key, Base64 ciphertext.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class AesEncrypter implements Encrypter {

    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in-aes-key".getBytes(StandardCharsets.UTF_8), "AES");

    @Override
    public String encrypt(String text) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String decrypt(String text) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
