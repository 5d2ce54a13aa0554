// Stand-in for the platform's IAppCache (kd.bos.entity.cache): an application's shared cache of typed values.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
