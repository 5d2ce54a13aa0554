package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * 体系的全部维度，按维度顺序
     */
    public List<Dimension> getDimensions() {
        List<Dimension> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dims.add(new Dimension(row));
        }
        return dims;
    }
}
