/*
 * Single-method listener for NotifyEvent; doNotify forwards to notify unless overridden.
 */
package kd.fi.bcm.spread.domain.view.event;

/**
 * 表格事件监听
 */
@FunctionalInterface
public interface NotifyListener {

    void notify(NotifyEvent event);

    default void doNotify(NotifyEvent event) {
        notify(event);
    }
}
