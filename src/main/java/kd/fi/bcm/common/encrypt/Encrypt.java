/*
 * Single-method contract, so a method reference can implement it.
 */
package kd.fi.bcm.common.encrypt;

/**
 * 把一段文字编成定长的键（如互斥锁的键），同样的文字得到同样的键
 */
public interface Encrypt {

    String ecode(String text);
}
