// Stand-in for the platform's Tracer (kd.bos.trace): opens trace spans; the stand-in records nothing.
package kd.bos.trace;

public class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
