/*
 * Wraps two platform calls: running an action inside a required transaction, and reading the
 * current client method name.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 平台能力的封装
 */
public class PlatUtil {

    private PlatUtil() {
    }

    /**
     * 在事务中执行；抛出异常时事务回滚并原样抛出
     */
    public static void executeWithTX(Consumer<TXHandle> action) {
        try (TXHandle tx = TX.required()) {
            try {
                action.accept(tx);
            } catch (RuntimeException | Error e) {
                // Rollback is marked while the handle is still open. The exception is then
                // rethrown and try-with-resources closes the handle.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 当前请求的客户端方法名（如 click、getLookupList、showMore），不在客户端请求中时为空串
     */
    public static String getOpMethod() {
        String method = kd.bos.form.field.BasedataEdit.CLIENT_METHOD.get();
        return method == null ? "" : method;
    }
}
