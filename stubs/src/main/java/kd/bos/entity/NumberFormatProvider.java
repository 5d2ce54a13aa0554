// Stand-in for the platform's NumberFormatProvider (kd.bos.entity): the number formats an export uses (the stand-in writes values as they are).
package kd.bos.entity;

public class NumberFormatProvider {
}
