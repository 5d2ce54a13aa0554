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
            boolean isDim = entry.getInt("typecode") == FieldTypeEnum.DIM_FIELD.getType();
            DynamicObject ref = entry.getDynamicObject(isDim ? "dimension" : "extfield");
            if (ref == null) {
                continue;
            }
            IntrField field = new IntrField(ref.getLong("id"), ref.getString("number"), ref.getString("name"),
                    isDim ? null : ref.getString("datatype"));
            field.setExtFieldRefType(isDim ? REF_DIM : REF_EXT);
            field.setExtFieldRefId(entry.getLong("id"));
            fields.add(field);
        }
        return fields;
    }
}
