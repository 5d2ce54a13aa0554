// Stand-in for the platform's DataEntitySerializer (kd.bos.dataentity.serialization): an object as JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {

    /**
     * The option is ignored in this stub; the platform's serializer applies it.
     */
    public static String serializerToString(Object o, DataEntitySerializerOption option) {
        return JSON.toJSONString(o);
    }

    public static <T> T deSerializerFromString(String s, Class<T> type) {
        return JSON.parseObject(s, type);
    }
}
