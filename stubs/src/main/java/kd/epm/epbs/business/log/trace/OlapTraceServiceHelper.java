// Stand-in for the sibling base library's OlapTraceServiceHelper (kd.epm.epbs.business.log.trace): the operation text
// the current thread's cube writes are traced under.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> OP_INFO = new ThreadLocal<>();

    private OlapTraceServiceHelper() {
    }

    public static void setTraceOpInfo(String opInfo) {
        OP_INFO.set(opInfo);
    }

    public static String getTraceOpInfo() {
        return OP_INFO.get();
    }
}
