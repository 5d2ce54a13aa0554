package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;

/**
 * 内部交易数据查询帮助类
 */
public class QueryIntrDataHelper {

    private QueryIntrDataHelper() {
    }

    /**
     * 体系下按编码取拓展字段，带枚举项的取值(按 dseq)
     */
    public static List<IntrField> queryExtFieldByNumbers(Long modelId, Set<String> numbers) {
        List<IntrField> fields = new ArrayList<>(numbers.size());
        for (DynamicObject ext : QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype,enumitem.id as enumitemid",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)}, "dseq")) {
            IntrField field = new IntrField(ext.getLong("id"), ext.getString("number"), ext.getString("name"), ext.getString("datatype"));
            long enumItemId = ext.getLong("enumitemid");
            if (enumItemId != 0) {
                for (DynamicObject value : QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue",
                        new QFilter[]{new QFilter("enumitemid", "=", enumItemId)}, "dseq")) {
                    field.getEunmList().add(value.getString("enumvalue"));
                }
            }
            fields.add(field);
        }
        return fields;
    }
}
