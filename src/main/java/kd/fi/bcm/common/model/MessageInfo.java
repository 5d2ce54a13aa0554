/*
 * Immutable, serializable holder of one result message. toString returns the message itself, so it
 * prints as plain text.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * 一条操作结果消息
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public MessageInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
