package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 成员引入保存后的处理（非预览引入时，每批保存后调用）
 */
public interface IDimensionImportHandler {

    /**
     * 新增的成员已保存
     */
    default void postInsert(List<PersistEntry> persistEntries) {
    }

    /**
     * 覆盖的成员已保存
     */
    default void postOverride(List<OverrideResultEntry> overrideEntries) {
    }
}
