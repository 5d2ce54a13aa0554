/*
 * Functional interface that takes four arguments and returns nothing, used as a callback target.
 */
package kd.fi.bcm.business.invest.function;

/**
 * 四个参数的消费者
 */
@FunctionalInterface
public interface QuadraConsumer<A, B, C, D> {

    void accept(A a, B b, C c, D d);
}
