package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系上下文：按编码取体系的维度
 */
public class SchemeContext {

    private final long modelId;

    public SchemeContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * 维度(bcm_dimension)行：id, number, name, membermodel；不存在为null
     */
    public DynamicObject getDimensionByNumber(String number) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,dseq",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }
}
