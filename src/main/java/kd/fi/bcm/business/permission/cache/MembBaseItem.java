/*
 * Abstract serializable member item whose only job is to push each (id, number) pair in its scope
 * to a consumer. Callers collect the ids it emits.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * 权限成员项：给出其范围内的成员(id, 编码)
 */
public abstract class MembBaseItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 依次把范围内的成员交给 consumer
     */
    public abstract void matchItems(Consumer<SimpleItem> consumer);
}
