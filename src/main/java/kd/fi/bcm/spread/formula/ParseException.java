/*
 * Unchecked exception built from a message and an underlying cause; as a RuntimeException it needs
 * no throws clause.
 */
package kd.fi.bcm.spread.formula;

/**
 * 公式文本解析失败
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
