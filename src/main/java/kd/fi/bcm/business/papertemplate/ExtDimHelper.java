/*
 * Turns the field entries of an extension-dimension model (bcm_extendsmodel) into IntrField
 * objects for paper templates, marking each as a dimension reference (dim) or an extension-field
 * reference (ext). getTmpFieldByExtModelId is the single loader, and the other lookups call it and
 * filter its list. getTmpFieldInludeBuySelll puts fixed seller and buyer fields in front of that
 * list, while the refId-based methods first find a field row's owning model through
 * bcm_extmodelfield. getExtendFieldsByRefIds also keeps only extension fields registered for the
 * given model in bcm_structofextend.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * 底稿模板用到的拓展维模型字段
 */
public class ExtDimHelper {

    /** 字段引用维度（多维成员） */
    public static final String REF_DIM = "dim";
    /** 字段引用拓展维字段 */
    public static final String REF_EXT = "ext";

    /**
     * Holds only static helpers, so instances are blocked.
     */
    private ExtDimHelper() {
    }

    /**
     * 拓展维模型的字段（按分录顺序）：维度字段引用类型为 dim，拓展字段为 ext、数据类型取拓展字段的数据类型；
     * 模型不存在时为空
     */
    public static List<IntrField> getTmpFieldByExtModelId(Long extModelId) {
        List<IntrField> fields = new ArrayList<>(16);
        DynamicObject extModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "fieldentry",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        if (extModel == null) {
            return fields;
        }
        for (DynamicObject entry : extModel.getDynamicObjectCollection("fieldentry")) {
            // typecode decides which reference the row carries: the dimension for a dimension row,
            // otherwise the extension field; rows whose reference is empty are skipped rather than
            // producing a field with no id.
            boolean isDim = entry.getInt("typecode") == FieldTypeEnum.DIM_FIELD.getType();
            DynamicObject ref = entry.getDynamicObject(isDim ? "dimension" : "extfield");
            if (ref == null) {
                continue;
            }
            // id, number and name come from the referenced dimension or extension field, while
            // setExtFieldRefId stores the entry row id, the key getTmpFieldByRefId matches on.
            IntrField field = new IntrField(ref.getLong("id"), ref.getString("number"), ref.getString("name"),
                    isDim ? null : ref.getString("datatype"));
            field.setExtFieldRefType(isDim ? REF_DIM : REF_EXT);
            field.setExtFieldRefId(entry.getLong("id"));
            field.setUnique(entry.getBoolean("uniquecheck"));
            fields.add(field);
        }
        return fields;
    }

    /** 拓展维模型的字段，前面加上销售方（org）、采购方（internalcompany）两个字段 */
    public static List<IntrField> getTmpFieldInludeBuySelll(Long extModelId) {
        List<IntrField> fields = new ArrayList<>(16);
        // The two leading fields have a null id and no entry row id, and they are not in the list
        // getTmpFieldByExtModelId returns; their numbers are the ones
        // InnerTradeTemplateModel.removeSellerAndBueyerField filters out.
        IntrField seller = new IntrField(null, kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER, kd.fi.bcm.common.IntrConstant.getSellerName(), null);
        seller.setExtFieldRefType(REF_DIM);
        fields.add(seller);
        IntrField buyer = new IntrField(null, kd.fi.bcm.common.IntrConstant.FIELD_IC_NUMBER, kd.fi.bcm.common.IntrConstant.getBuyerName(), null);
        buyer.setExtFieldRefType(REF_DIM);
        fields.add(buyer);
        fields.addAll(getTmpFieldByExtModelId(extModelId));
        return fields;
    }

    /** 拓展维模型字段行 refId 的字段，没有时为 null */
    public static IntrField getTmpFieldByRefId(Long refId) {
        // A null or zero row id means no field is chosen, so no query is made.
        if (refId == null || refId == 0L) {
            return null;
        }
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_extmodelfield", "extmodelid",
                new QFilter[]{new QFilter("id", "=", refId)});
        if (row == null) {
            return null;
        }
        // Loads the whole owning model and picks the field whose entry row id equals refId; a row
        // id absent from the model's entries, or whose reference is empty, yields null.
        return getTmpFieldByExtModelId(row.getLong("extmodelid")).stream().filter(f -> refId.equals(f.getExtFieldRefId()))
                .findFirst().orElse(null);
    }

    /** 拓展维模型 extModelId 中的字段 fieldId（维度或拓展字段 id），没有时为 null */
    public static IntrField getTmpFieldInfoById(Long extModelId, Long fieldId) {
        return getTmpFieldByExtModelId(extModelId).stream().filter(f -> f.getId().equals(fieldId)).findFirst().orElse(null);
    }

    /** 字段行 refIds 中的维度字段 */
    public static List<IntrField> getDimFieldByRefIds(java.util.Set<Long> refIds) {
        List<IntrField> fields = new ArrayList<>(refIds.size());
        // Each refId costs two queries through getTmpFieldByRefId; ids that resolve to nothing or
        // to extension fields are dropped.
        for (Long refId : refIds) {
            IntrField field = getTmpFieldByRefId(refId);
            if (field != null && REF_DIM.equals(field.getExtFieldRefType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** 字段行 refIds 中的拓展字段（体系 modelId 的拓展维字段；关联了维度的为 linkDim） */
    public static List<IntrField> getExtendFieldsByRefIds(long modelId, java.util.Set<Long> refIds) {
        List<IntrField> fields = new ArrayList<>(refIds.size());
        for (Long refId : refIds) {
            IntrField field = getTmpFieldByRefId(refId);
            if (field == null || !REF_EXT.equals(field.getExtFieldRefType())) {
                continue;
            }
            // The field id here is the extension field id; a field not registered for modelId is
            // left out, and linkDim is true when its registration carries a non-zero dimension.
            DynamicObject ext = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_structofextend", "dimension",
                    new QFilter[]{new QFilter("id", "=", field.getId()), new QFilter("model", "=", modelId)});
            if (ext != null) {
                field.setLinkDim(ext.getLong("dimension") != 0L);
                fields.add(field);
            }
        }
        return fields;
    }
}
