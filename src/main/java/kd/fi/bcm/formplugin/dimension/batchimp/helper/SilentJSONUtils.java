/*
 * Parses text into a given type without letting parse errors escape, and falls back to a fresh
 * default instance.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 不抛异常的 JSON 转换：引入行的值可能是 JSON 文本，也可能只是编码
 */
public class SilentJSONUtils {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(SilentJSONUtils.class);

    private SilentJSONUtils() {
    }

    /**
     * 文本转为对象；不是该类型的 JSON 时返回新建的空对象
     */
    public static <T> T cast(String json, Class<T> clazz) {
        try {
            // A parse failure is logged and falls through, and a null result also falls through to
            // the default.
            T value = JSON.parseObject(json, clazz);
            if (value != null) {
                return value;
            }
        } catch (RuntimeException e) {
            LOG.info("not a json of " + clazz.getSimpleName() + ": " + json);
        }
        try {
            // Needs an accessible no-argument constructor, so non-JSON text returns an empty
            // instance of clazz; otherwise the reflective error is rethrown as
            // IllegalArgumentException.
            return clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
