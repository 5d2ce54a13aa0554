/*
 * Serializable outcome with an error code, a message and optional data; success and fail build the
 * two usual forms, success with an empty message and fail with null data.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;

/**
 * 对账结果：errorCode 为 "fail" 表示失败，message 为提示，data 为附带数据
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    private String errorCode;
    private String message;
    private Object data;

    public CheckResult(String errorCode, String message, Object data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static CheckResult success(Object data) {
        return new CheckResult(SUCCESS, "", data);
    }

    public static CheckResult fail(String message) {
        return new CheckResult(FAIL, message, null);
    }

    public boolean isSuccess() {
        // Only the exact code "fail" counts as failure, so a null or any other code reports
        // success.
        return !FAIL.equals(errorCode);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
