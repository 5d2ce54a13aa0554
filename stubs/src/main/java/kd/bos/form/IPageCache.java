// Stand-in for the platform's IPageCache (kd.bos.form): a page's String cache.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
