/*
 * Wraps one cell value and classifies it as blank, number, text or date. Numbers include numeric
 * text, so "12.50" is both isString and isNumber. Numeric values are compared and hashed through
 * BigDecimal, so 1, 1.0 and "1.00" are equal and share a hash code. A nested Variant is unwrapped
 * on construction, so the wrapper is never more than one level deep.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * 单元格值：空、数值（数字或可解析为数字的文本）、文本
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public Variant(Object value) {
        // Unwrapping keeps value from ever being a Variant, so equals and toString see the raw
        // object.
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public boolean isNull() {
        // Blank text counts as null, the same as a missing value.
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    public boolean isString() {
        return value instanceof String;
    }

    /** 数字，或可解析为数字的文本 */
    public boolean isNumber() {
        return value instanceof Number || isNumeric();
    }

    /** 文本可解析为数字 */
    public boolean isNumeric() {
        if (value == null) {
            return false;
        }
        try {
            // Tests the text form of any object, so a Number also passes, and text like "1e3"
            // counts as numeric.
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 日期，或 yyyy-MM-dd（可带时间）格式的日期文本 */
    public boolean isDate() {
        if (value instanceof java.util.Date) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        String s = ((String) value).trim();
        // Text longer than 10 characters must match the full date-time pattern, including seconds.
        // Shorter text must be a plain date; non-lenient parsing rejects an invalid day such as
        // day 32.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(s);
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    /** 数值；非数值时为 null */
    /** 10 的 n 次幂（数据单位换算用） */
    public static Variant getTenPow(int n) {
        // getTenPow(3) gives 1000, which is used as a divisor for unit conversion.
        return new Variant(BigDecimal.TEN.pow(n));
    }

    /** 数值相除；除数是 10 的幂时结果精确 */
    public Variant divide(Variant divisor) {
        // Both operands must be numeric, since toBigDecimal returns null otherwise. DECIMAL128
        // keeps 34 significant digits, so dividing by a power of ten loses nothing in ordinary
        // amounts.
        return new Variant(toBigDecimal().divide(divisor.toBigDecimal(), java.math.MathContext.DECIMAL128));
    }

    public BigDecimal toBigDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // A BigDecimal is returned as is; other numbers and numeric text are rebuilt from their
        // trimmed text; anything else gives null.
        return isNumber() ? new BigDecimal(value.toString().trim()) : null;
    }

    @Override
    public boolean equals(Object o) {
        Object other = o instanceof Variant ? ((Variant) o).value : o;
        if (isNumber() && new Variant(other).isNumber()) {
            // compareTo ignores scale, so 2.0 and "2" are equal, whereas BigDecimal.equals would
            // not treat them so.
            return toBigDecimal().compareTo(new Variant(other).toBigDecimal()) == 0;
        }
        return Objects.equals(value, other);
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros makes 2.0 and 2.00 hash alike, matching the scale-blind equals.
        return isNumber() ? toBigDecimal().stripTrailingZeros().hashCode() : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
