// Stand-in for the platform's BosErrorCode (kd.bos.exception): the platform's general error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误：%s");

    private BosErrorCode() {
    }
}
