// Stand-in for the platform's TraceIdUtil (kd.bos.trace.util): trace ids (longs) written as hex text.
package kd.bos.trace.util;

public class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
