// Stand-in for the platform's Encrypter (kd.bos.encrypt): encrypts and decrypts text.
package kd.bos.encrypt;

public interface Encrypter {
    String encrypt(String text);

    String decrypt(String text);
}
