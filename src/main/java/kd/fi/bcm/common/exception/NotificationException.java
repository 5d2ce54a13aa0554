/*
 * Unchecked business exception that carries only a message, which is shown to the user as a
 * notification.
 */
package kd.fi.bcm.common.exception;

/**
 * 只需以通知提示用户的业务异常
 */
public class NotificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
