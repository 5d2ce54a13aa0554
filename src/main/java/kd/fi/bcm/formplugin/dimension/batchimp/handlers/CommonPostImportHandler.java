/*
 * Post-save handling shared by every dimension. postInsert splits new members by storage type. It
 * logs non-share members as NEW and share members as NEW_SHARE, then syncs the share members'
 * custom values for the context's model and dimension. postOverride pairs each overridden member's
 * pre-save backup with its saved object. handModifyLogAsync compares each pair property by
 * property and queues one change log per member that actually changed.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 各维度共用的引入后处理：成员变动日志；新增的共享成员带上源成员的自定义属性值
 */
public class CommonPostImportHandler implements IDimensionImportHandler {

    private final DimensionImportContext context;

    public CommonPostImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        List<DynamicObject> members = persistEntries.stream().map(PersistEntry::getMemberTreeDy).collect(Collectors.toList());
        // The two filters use the same test, so every member lands in exactly one of the two
        // lists.
        List<DynamicObject> shares = members.stream().filter(x -> ImportHelper.isShareType(x.getString("storagetype"))).collect(Collectors.toList());
        List<DynamicObject> nonShares = members.stream().filter(x -> !ImportHelper.isShareType(x.getString("storagetype"))).collect(Collectors.toList());
        if (!nonShares.isEmpty()) {
            SaveDimMemberHelper.saveLog(nonShares, DimMemberOperateTypeEnum.NEW);
        }
        if (!shares.isEmpty()) {
            SaveDimMemberHelper.saveLog(shares, DimMemberOperateTypeEnum.NEW_SHARE);
            // Needs the import context to hold both a model and a dimension; otherwise getLong on
            // a null object fails.
            DimensionServiceHelper.syncCustomValuesOfMembers(context.getImportModel().getLong("id"),
                    context.getImportDimension().getLong("id"), context.getEntityName(), shares);
        }
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        // p1 is the backup taken before overriding, and p2 is the object after overriding.
        handModifyLogAsync(overrideEntries.stream().map(x -> new Pair<>(x.getExistRecordBak(), x.getOverridDy()))
                .collect(Collectors.toList()), DimMemberOperateTypeEnum.IMPORT_EDIT);
    }

    /**
     * 异步记成员修改日志：每对（修改前，修改后）有字段变化时一条，变更前后为变化字段的“字段:值”，以“;”相连
     */
    public static void handModifyLogAsync(List<Pair<DynamicObject, DynamicObject>> originUpdatePairs, DimMemberOperateTypeEnum type) {
        // Read once on the calling thread and reused for every log row built below.
        long operator = RequestContext.get().getCurrUserId();
        List<DynamicObject> logs = new ArrayList<>(originUpdatePairs.size());
        for (Pair<DynamicObject, DynamicObject> pair : originUpdatePairs) {
            DynamicObject before = pair.p1;
            DynamicObject after = pair.p2;
            StringBuilder beforeValue = new StringBuilder();
            StringBuilder afterValue = new StringBuilder();
            // Walks the new object's properties. A pair with no backup skips every property and so
            // yields no log.
            for (IDataEntityProperty prop : after.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // The modification stamp fields change on every save; they are excluded so they
                // alone never produce a log.
                if ("modifytime".equals(name) || "modifier".equals(name)
                        || before == null || !before.getDataEntityType().getProperties().containsKey(name)) {
                    continue;
                }
                Object oldValue = display(before.get(name));
                Object newValue = display(after.get(name));
                // Entry collections are skipped entirely. Values are compared in their displayed
                // form, so a reloaded reference with the same number is not treated as a change.
                if (oldValue instanceof DynamicObjectCollection || Objects.equals(oldValue, newValue)) {
                    continue;
                }
                // For example, a name changed from A to B adds "name:A;" to the before text and
                // "name:B;" to the after text.
                beforeValue.append(name).append(':').append(oldValue).append(';');
                afterValue.append(name).append(':').append(newValue).append(';');
            }
            if (beforeValue.length() > 0) {
                // Model and dimension ids go through the compatible reader because the field may
                // hold either a reference object or a raw id.
                logs.add(SaveDimMemberHelper.newMemberModifyLog(ImportHelper.getBaseDataIdCompatible(after, "model"),
                        ImportHelper.getBaseDataIdCompatible(after, "dimension"), after.getLong("id"), after.getString("number"),
                        String.valueOf(after.get("name")), type.getValue(), type.getName(), beforeValue.toString(), afterValue.toString(),
                        operator, 1, ""));
            }
        }
        if (!logs.isEmpty()) {
            // The log list is handed to an asynchronous task, so it must not be modified after
            // this point.
            BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs));
        }
    }

    /**
     * Turns a value into a comparable form. A reference becomes its number, or its primary key if
     * its type has no number. A collection is returned unchanged so the caller can skip it.
     * Anything else becomes its toString, so an Integer 5 and a Long 5 both become "5".
     */
    private static Object display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getDataEntityType().getProperties().containsKey("number") ? ref.getString("number") : ref.getPkValue();
        }
        return value == null ? null : value instanceof DynamicObjectCollection ? value : value.toString();
    }
}
