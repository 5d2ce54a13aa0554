/*
 * Customizes the common bill import for adjustment-scheme headers and their entries by overriding
 * key-exchange hooks of CommonBillInputComponent. The header field templateid and the entry fields
 * debit and credit hold keys as plain values. They are added to the simple fields to exchange,
 * given a BasedataProp and mapped to fixed target entities. Entry values that are "30" in the
 * listed fields, or "Bn()" in debit or credit, are reported back so that their keys are not
 * replaced.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @title: AdjsettingInputComponent
 * @description: 调整方案导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_adjsetting")
public class AdjsettingInputComponent extends CommonBillInputComponent {

    /**
     * This is a simple header field whose value is a template key that points to
     * bcm_papertemplate.
     */
    private static final String TEMPLATE_ID = "templateid";
    /**
     * 借方、贷方
     */
    private static final String DEBIT = "debit";
    private static final String CREDIT = "credit";

    /**
     * 分录中值为"30"时不替换主键的维度字段
     */
    private static final List<String> fields = Arrays.asList("account_id", "audittrail_id", "dim1_id", "dim2_id", "dim3_id", "dim4_id",
            "dim5_id", "dim6_id", "datasort_id", "multigaap_id", "changetype_id","entity","mycompany","opcompany");

    public AdjsettingInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * 处理原字段和字段后缀关联属性不一致的问题
     *
     * @param referIdProp
     * @param referPropMap
     * @return
     */
    @Override
    protected IDataEntityProperty getDataEntityProperty(String referIdProp, Map<String, IDataEntityProperty> referPropMap) {
        if (TEMPLATE_ID.equals(referIdProp) || DEBIT.equals(referIdProp) || CREDIT.equals(referIdProp)) {
            // These three names get a bare new BasedataProp instead of the map entry.
            // getEntityName checks the same names first, so this property's base entity is never
            // read for them.
            return new BasedataProp();
        }
        // Other names use their declared property. A name that is missing from the map yields
        // null.
        return referPropMap.get(referIdProp);
    }

    @Override
    protected String getEntityName(DynamicObject dynamicObject, String referIdProp, IDataEntityProperty basedataProp) {
        if (TEMPLATE_ID.equals(referIdProp)) {
            return "bcm_papertemplate";
        }
        if (DEBIT.equals(referIdProp) || CREDIT.equals(referIdProp)) {
            return "bcm_structofextend";
        }
        // An item-class property names its target entity in a sibling type field read from the
        // same record. Anything else is cast to BasedataProp and uses its base entity id.
        return basedataProp instanceof ItemClassProp ? dynamicObject.getString(((ItemClassProp) basedataProp).getTypePropName()) :
                ((BasedataProp) basedataProp).getBaseEntityId();
    }

    /**
     * 将需要替换主键的简单字段加入处理列表
     *
     * @param exchangeSimpleProps
     */
    @Override
    protected void addExtraFields(Set<String> exchangeSimpleProps) {
        // 单据主表
        if ("bcm_adjsetting".equals(entityType.getName())) {
            // Only header rows, where the entity type is bcm_adjsetting, add templateid.
            exchangeSimpleProps.add(TEMPLATE_ID);
        }
        // 单据分录
        if ("entryentity".equals(entityType.getName())) {
            // Only entry rows add debit and credit, so header rows never exchange them.
            exchangeSimpleProps.add(DEBIT);
            exchangeSimpleProps.add(CREDIT);
        }
    }

    /**
     * 分录中维度属性值为"30"，或借贷方属性值为Bn()时，不做主键替换
     *
     */
    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        Object oldPk = dynamicObject.get(referIdPropName);
        // Returns true only for entry rows in two cases. The first is a listed field holding "30",
        // for example account_id = "30". The second is a debit or credit value equal to exactly
        // "Bn()". A null debit or credit value fails the equals test, and header rows always
        // return false.
        if ("entryentity".equals(entityType.getName()) && ((fields.contains(referIdPropName) && oldPk != null && "30".equals(oldPk.toString())) || ((DEBIT.equals(referIdPropName) || CREDIT.equals(referIdPropName)) && "Bn()".equals(oldPk)))) {
            return true;
        }
        return false;
    }

}
