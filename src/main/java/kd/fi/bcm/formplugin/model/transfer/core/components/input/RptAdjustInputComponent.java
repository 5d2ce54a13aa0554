/*
 * Imports report adjustments. It resolves template-catalog references itself through the PK
 * exchanger. On header rows it clears the spreadsheet content and data, re-keys checkrecord and
 * may downgrade the status. Entry rows first receive the superclass processing. Then commembentry
 * rows re-key commembid against the entity named by their dimension's membermodel, and
 * spreadmembentry rows re-key spreadmembid.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @title: RptAdjustInputComponent
 * @description: 调整调账导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_rptadjust")
public class RptAdjustInputComponent extends CommonBillInputComponent {

    public RptAdjustInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp , String propEntityName) {
        // 报表模板
        if ("bcm_templatecatalog".contains(basedataProp.getName())) {
            String oldTempateCatalogId = dynamicObject.getString(referIdPropName);
            Object newTemplateCatId = pkExchanger.getNewPK(new RecordLocator(entityName, "id", dyOriginPk), Optional.of(new EntityName(propEntityName)), oldTempateCatalogId, false);
            // Only a non-null, non-empty new key overwrites the field. Otherwise the old catalog
            // id is kept.
            if (Objects.nonNull(newTemplateCatId) && StringUtils.isNotEmpty(newTemplateCatId.toString())) {
                dynamicObject.set(referIdPropName, newTemplateCatId);
            }
            // Returns true for a matched property whether or not a new key was found. All other
            // properties return false.
            return true;
        }
        return false;
    }


    /**
     * 清空浮动表和动态表数据，替换校验记录字段的主键
     */
    @Override
    public void updateEntityNonPKProps() {
        if(!entityName.isBillEntry()){
            iteratorBatchProcess(item -> {
                DynamicObject x = (DynamicObject) item;
                // Both the spreadsheet JSON and the data of header rows are cleared on import.
                x.set("spreadjson", null);
                x.set("data", null);
                Object checkrecord = x.get("checkrecord");
                if (!Objects.isNull(checkrecord)) {
                    EntityName entityName = new EntityName("bcm_checkrecord");
                    Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName  , "id", checkrecord), Optional.of(entityName), checkrecord.toString(), true);
                    // When there is no check-record mapping, the lookup is retried as an
                    // investment elimination template. If both lookups return null, checkrecord is
                    // set to null.
                    if(newPk == null) {
                        entityName = new EntityName("bcm_invelimtemplate");
                        newPk = pkExchanger.getNewPK(new RecordLocator(entityName, "id", checkrecord), Optional.of(entityName), checkrecord.toString(), true);
                    }
                    x.set("checkrecord", newPk);
                }
                // Only rows whose status equals the AUDIT status are changed, and only when OLAP
                // data is not transferred.
                if (!getTransferContext().isTransferOLAPData() && RptAdjustStatusEnum.AUDIT.status().equals(x.getString("status"))) {
                    //如果不迁移OLAP数据，需要将已审核数据的状态改为暂存
                    x.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                }
            });
        }else {
            // 分录处理
            super.updateEntityNonPKProps();
            if(entityName.getEntryName().equals("commembentry")) {
                //处理成员信息
                Set<Long> collect = getBillOrEntries().stream().filter(x -> (!Objects.isNull(x.getValue().get("comdimension_id")) && 0l != x.getValue().getLong("comdimension_id"))).map(x -> x.getValue().getLong("comdimension_id")).collect(Collectors.toSet());
                QFilter qf = new QFilter("id", "in", collect);
                DynamicObjectCollection results = QueryServiceHelper.query("bcm_dimension", "id,membermodel", qf.toArray());
                // Maps each dimension id to its membermodel, which names the entity that member
                // keys are exchanged against.
                Map<Long, String> idToTab  = new HashMap<>(16);
                for(DynamicObject dy : results) {
                    idToTab.put(dy.getLong("id"),dy.getString("membermodel"));
                }
                iteratorBatchProcess(item -> {
                    DynamicObject x = (DynamicObject) item;
                    ISimpleProperty pkProperty = entityType.getPrimaryKey();
                    IDataEntityProperty memberIdProp = entityType.getProperties().get("commembid");
                    Object newPk = x.get(pkProperty);
                    // The row now carries its new key, so the original key is recovered to build
                    // the record locator.
                    String originPk = pkExchanger.getOldPK(Optional.of(entityName), (String) newPk.toString(), true);
                    String memberIdValue = x.getString(memberIdProp);
                    // Empty, "0" and "-1" member ids are left untouched.
                    if (StringUtils.isEmpty(memberIdValue) || (memberIdValue.equals("0") || memberIdValue.equals("-1"))) {
                        return;
                    }
                    String comentitysign = idToTab.get(x.getLong("comdimension_id"));
                    // Rows whose dimension was not found or has no member model keep their member
                    // id.
                    if(StringUtils.isEmpty(comentitysign)) {
                        return;
                    }
                    RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
                    Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName(comentitysign)), memberIdValue, true);
                    // When no new key is found, the old member id stays. Otherwise the new key
                    // passes through defaultIdConverter before it is set.
                    if (newMemberIdValue != null) {
                        x.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue));
                    }
                });
            } else if (entityName.getEntryName().equals("spreadmembentry")) {
                // spreadmembentry rows use the generic replaceMemberIdProp. Other entry names
                // receive only the superclass processing.
                iteratorBatchProcess(item -> replaceMemberIdProp((DynamicObject) item, "spreadmembid"));
            }
        }
    }
}
