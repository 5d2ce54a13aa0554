package kd.fi.bcm.business.olap;

/**
 * Supplies the member a report really reads for a member it shows, e.g. the entity member stored under a
 * process (its parent-child relation member for relation processes) or the period of a relative period.
 *
 * @param <K> what the related member depends on
 * @param <V> the related member
 */
public interface IRelaMembSupplier<K, V> {

    V get(K key);

    /** 同 get：取成员对应的实际成员 */
    default V access(K key) {
        return get(key);
    }
}
