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
                tx.markRollback();
                throw e;
            }
        }
    }
}
