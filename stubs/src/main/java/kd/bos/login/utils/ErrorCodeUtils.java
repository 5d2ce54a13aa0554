// Stand-in for the platform's ErrorCodeUtils (kd.bos.login.utils): builds the system error code with a message.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
