// Stand-in for the platform's EncrypterFactory (kd.bos.encrypt): gives the AES encrypter (a fixed stand-in key, Base64 text).
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter AES = new AesEncrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return AES;
    }
}
