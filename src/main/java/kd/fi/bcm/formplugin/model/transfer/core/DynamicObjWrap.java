/*
 * Pairs one DynamicObject read from a model file with a parent key string set separately, and
 * fills multi-select basedata collections on that object.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;

/**
 * @title: DynamicObjWrap
 * @description: 从体系文件读出的一行数据；分录行另记所属单据的原主键
 *
 */
public class DynamicObjWrap {

    private final DynamicObject value;
    /**
     * Null until setParentPk is called.
     */
    private String parentPk;

    public DynamicObjWrap(DynamicObject value) {
        this.value = value;
    }

    public DynamicObject getValue() {
        return value;
    }

    public String getParentPk() {
        return parentPk;
    }

    public void setParentPk(String parentPk) {
        this.parentPk = parentPk;
    }

    /**
     * 多选基础资料字段：每个 id 一行
     */
    public void addMultiPropEntry(MulBasedataProp prop, List<String> basedataIds) {
        // Uses the collection named by the property on the wrapped object; rows are appended, so a
        // second call adds duplicates.
        DynamicObjectCollection rows = value.getDynamicObjectCollection(prop.getName());
        for (String basedataId : basedataIds) {
            // Each id is trimmed and parsed, so " 123" becomes 123L. A non-numeric id throws
            // NumberFormatException, and rows added before it remain.
            rows.addNew().set("fbasedataid", Long.valueOf(basedataId.trim()));
        }
    }
}
