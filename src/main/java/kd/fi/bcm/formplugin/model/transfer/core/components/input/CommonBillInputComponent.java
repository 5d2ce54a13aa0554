/*
 * Rewrites the keys of imported bill or bill-entry rows so they point at records in the target
 * environment. process runs three steps in a fixed order. First each row's own primary key is
 * swapped and the original keys are kept by position. Next single-value references are swapped,
 * using those original keys to locate each row. Last, subclasses handle the remaining fields. The
 * row list, the resolved entity type and the key exchanger are shared by all steps. Subclasses
 * plug in through addExtraFields, getDataEntityProperty, getEntityName, updateEntityReferPK and
 * updateEntityNonPKProps, and the member id helpers look up a dimension's member entity and cache
 * it per instance.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @title: CommonBillInputComponent
 * @description: 单据（或单据分录）导入组件：替换行主键、引用主键和成员 id，再由子类处理其他字段
 *
 */
public class CommonBillInputComponent {

    /**
     * 后缀为 _id 的引用字段
     */
    private static final String ID_SUFFIX = "_id";

    private final TransferContext transferContext;
    /**
     * Rows are changed in place, and their order must not change during process, because original
     * keys are matched back to rows by index.
     */
    private final List<DynamicObjWrap> billOrEntries;
    protected final EntityName entityName;
    protected final EntityType entityType;
    protected final PKExchanger pkExchanger;
    /**
     * 新主键转为长整型 id（没有新主键时为 null）
     */
    protected final Function<Object, Object> defaultIdConverter = pk -> {
        if (pk == null) {
            return null;
        }
        // Numbers are narrowed with longValue, so a Double 12.7 becomes 12. Other values go
        // through their text, so "1024" becomes 1024L, and text that is not a whole number makes
        // Long.valueOf throw NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    };
    /**
     * 维度 id 与其成员实体
     */
    private final Map<Long, String> memberModels = new HashMap<>(16);

    public CommonBillInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        this.transferContext = transferContext;
        this.entityName = entityName;
        this.pkExchanger = pkExchanger;
        this.billOrEntries = billOrEntries;
        // Metadata is always looked up for the main bill. For an entry, the entry's own type is
        // then taken from the bill's entity map by entry name, so all later key and property
        // lookups use the entry's fields.
        EntityType mainType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        this.entityType = entityName.isBillEntry() ? mainType.getAllEntities().get(entityName.getEntryName()) : mainType;
    }

    public TransferContext getTransferContext() {
        return transferContext;
    }

    public List<DynamicObjWrap> getBillOrEntries() {
        return billOrEntries;
    }

    /**
     * 导入处理：行主键、引用主键、其他字段
     */
    public void process() {
        // updateEntityPK must run first because it is the only place that captures the original
        // keys, and the reference step needs them to locate each row after its key has been
        // replaced.
        List<String> originPks = updateEntityPK();
        updateEntityReferPKs(originPks);
        // Runs last, so subclasses see rows whose own key and references are already exchanged.
        updateEntityNonPKProps();
    }

    /**
     * 行主键替换为新主键，返回各行原主键
     */
    private List<String> updateEntityPK() {
        String pkName = entityType.getPrimaryKey().getName();
        List<String> originPks = new ArrayList<>(billOrEntries.size());
        for (DynamicObjWrap wrap : billOrEntries) {
            DynamicObject dynamicObject = wrap.getValue();
            // String.valueOf turns a null key into the text "null"; it is still recorded, so the
            // positions stay aligned with the rows.
            String originPk = String.valueOf(dynamicObject.get(pkName));
            originPks.add(originPk);
            // The row is located by entity, key name and original key, and the same entity is
            // given as the one whose key is exchanged.
            Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, pkName, originPk), Optional.of(entityName), originPk, false);
            // When the exchanger has no new key (null), the row keeps its original key.
            if (newPk != null) {
                dynamicObject.set(pkName, newPk);
            }
        }
        return originPks;
    }

    /**
     * 引用字段（基础资料、F7 类别及子类加入的简单字段）替换为被引用记录的新主键；没有对照的引用（目标环境已有的数据）保持原值
     */
    private void updateEntityReferPKs(List<String> originPks) {
        // Only single-value basedata properties are collected; multi-select basedata is left out.
        // Each is keyed by its name plus _id, so property org gives org_id, which is the name
        // later read from the row.
        Map<String, IDataEntityProperty> referPropMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof BasedataProp && !(prop instanceof MulBasedataProp)) {
                referPropMap.put(prop.getName() + ID_SUFFIX, prop);
            }
        }
        // Copied into a set so subclasses can add extra field names without touching the property
        // map; insertion order keeps the basedata fields first.
        Set<String> referIdProps = new LinkedHashSet<>(referPropMap.keySet());
        addExtraFields(referIdProps);
        String pkName = entityType.getPrimaryKey().getName();
        // Indexed loop because originPks was filled in the same order as billOrEntries.
        for (int i = 0; i < billOrEntries.size(); i++) {
            DynamicObject dynamicObject = billOrEntries.get(i).getValue();
            String dyOriginPk = originPks.get(i);
            for (String referIdProp : referIdProps) {
                // Extra fields added by a subclass have no entry in the map, so they are skipped
                // here unless the subclass also overrides getDataEntityProperty.
                IDataEntityProperty basedataProp = getDataEntityProperty(referIdProp, referPropMap);
                if (basedataProp == null) {
                    continue;
                }
                String propEntityName = getEntityName(dynamicObject, referIdProp, basedataProp);
                // A subclass that returns true has handled this field itself, and the default
                // replacement is skipped.
                if (updateEntityReferPK(entityName, dynamicObject, dyOriginPk, referIdProp, basedataProp, propEntityName)) {
                    continue;
                }
                Object oldPk = dynamicObject.get(referIdProp);
                // A null, empty or 0 reference, or an unknown target entity (for example an
                // item-class row whose type field is blank), is left as it is.
                if (oldPk == null || StringUtils.isEmpty(oldPk.toString()) || "0".equals(oldPk.toString()) || StringUtils.isEmpty(propEntityName)) {
                    continue;
                }
                // The row is located by its original key, even though its own key may already be
                // the new one.
                Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, pkName, dyOriginPk), Optional.of(new EntityName(propEntityName)), oldPk.toString(), true);
                if (newPk != null) {
                    // Keeps the field's kind: a text id stays text, and any other id becomes a
                    // long.
                    dynamicObject.set(referIdProp, oldPk instanceof String ? newPk.toString() : defaultIdConverter.apply(newPk));
                }
            }
        }
    }

    /**
     * 引用字段对应的属性
     */
    protected IDataEntityProperty getDataEntityProperty(String referIdProp, Map<String, IDataEntityProperty> referPropMap) {
        // The default lookup finds only the basedata fields collected from the entity type.
        return referPropMap.get(referIdProp);
    }

    /**
     * 被引用的实体：F7 类别取行上类别字段的值，基础资料取其实体
     */
    protected String getEntityName(DynamicObject dynamicObject, String referIdProp, IDataEntityProperty basedataProp) {
        // For an item-class field the target entity is whatever the row's type field holds, so it
        // can differ row by row. For other basedata it is fixed by the property.
        return basedataProp instanceof ItemClassProp ? dynamicObject.getString(((ItemClassProp) basedataProp).getTypePropName()) :
                ((BasedataProp) basedataProp).getBaseEntityId();
    }

    /**
     * 子类加入需要替换主键的简单字段
     */
    protected void addExtraFields(Set<String> exchangeSimpleProps) {
    }

    /**
     * 子类自行替换一个引用时返回 true
     */
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        return false;
    }

    /**
     * 主键以外的字段，子类按实体处理
     */
    public void updateEntityNonPKProps() {
    }

    /**
     * Passes each row's dynamic object to consumer, in list order.
     */
    protected void iteratorBatchProcess(Consumer<Object> consumer) {
        for (DynamicObjWrap wrap : billOrEntries) {
            consumer.accept(wrap.getValue());
        }
    }

    /**
     * 成员 id 字段（如 spreadmembid）按同名前缀的维度字段（spreaddimension_id）替换为新成员 id
     */
    protected void replaceMemberIdProp(DynamicObject dynamicObject, String memberIdProp) {
        // The member field name must end with membid. For spreadmembid, removing the last 6 of its
        // 12 characters leaves spread, which gives spreaddimension_id. A name shorter than 6
        // characters makes substring throw.
        String dimensionIdProp = memberIdProp.substring(0, memberIdProp.length() - "membid".length()) + "dimension" + ID_SUFFIX;
        replaceMemberIds(dynamicObject, dimensionIdProp, memberIdProp);
    }

    /**
     * 成员 id 字段及其上级成员 id 字段按维度字段替换为新成员 id
     */
    protected void replaceMemberIdProp2(DynamicObject dynamicObject, String memberIdProp, String dimensionIdProp, String parentIdProp) {
        replaceMemberIds(dynamicObject, dimensionIdProp, memberIdProp, parentIdProp);
    }

    private void replaceMemberIds(DynamicObject dynamicObject, String dimensionIdProp, String... memberIdProps) {
        // A dimension id of 0 skips the lookup, and the member fields stay unchanged.
        long dimensionId = dynamicObject.getLong(dimensionIdProp);
        String memberModel = dimensionId == 0L ? null : memberModels.computeIfAbsent(dimensionId, id -> {
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", id).toArray());
            return dimension == null ? "" : dimension.getString("membermodel");
        });
        // Without a member entity nothing can be mapped, so every member field of the row is left
        // unchanged.
        if (StringUtils.isEmpty(memberModel)) {
            return;
        }
        String pkName = entityType.getPrimaryKey().getName();
        // The row's key may already have been replaced by updateEntityPK, so the exchanger is
        // asked for the original key, which builds the same kind of locator the other steps use.
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), String.valueOf(dynamicObject.get(pkName)), true);
        for (String memberIdProp : memberIdProps) {
            String memberIdValue = dynamicObject.getString(memberIdProp);
            // Empty, 0 and -1 values are left as they are.
            if (StringUtils.isEmpty(memberIdValue) || "0".equals(memberIdValue) || "-1".equals(memberIdValue)) {
                continue;
            }
            // The dimension's member entity is the target, so the same id in different dimensions
            // is exchanged through different entities.
            Object newMemberId = pkExchanger.getNewPK(new RecordLocator(entityName, pkName, originPk), Optional.of(new EntityName(memberModel)), memberIdValue, true);
            if (newMemberId != null) {
                // Member ids are always written back as long, unlike references, which may stay
                // text.
                dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemberId));
            }
        }
    }
}
