// Stand-in for the platform's Consumer (kd.bos.dataentity): takes one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {

    @Override
    void accept(T t);
}
