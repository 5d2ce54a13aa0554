// Stand-in for the platform's TraceSpan (kd.bos.trace): a traced span of work; closing it ends the span.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();

    /** Tags the span; the stand-in records no traces. */
    default void addTag(String key, String value) {
    }
}
