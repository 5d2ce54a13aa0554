/*
 * Builds platform ErrorCode objects; the one-argument form uses the code itself as the message
 * text.
 */
package kd.fi.bcm.common;

import kd.bos.exception.ErrorCode;

/**
 * 合并报表的业务错误码
 */
public class FiBcmErrorCode {

    private FiBcmErrorCode() {
    }

    /**
     * 错误码与消息相同；消息可带 %s 参数，由异常的参数填入
     */
    public static ErrorCode create(String code) {
        return new ErrorCode(code, code);
    }

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
