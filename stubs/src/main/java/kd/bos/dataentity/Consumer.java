// Stand-in for the platform's Consumer (kd.bos.dataentity): takes one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
