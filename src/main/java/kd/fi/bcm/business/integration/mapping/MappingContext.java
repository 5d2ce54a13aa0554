/*
 * Holds a scheme and the two sides of its dimension mapping, each tied to a model id, for the
 * mapping setup forms. The target side always uses the scheme's model. The source side uses the
 * model of issrcmodel, else the model of modelconfig, else the scheme's own model. Each side
 * builds QFilter conditions that limit dimension and member selection to its model.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 维度映射设置的上下文：目标维度取方案所属体系的维度，源维度取方案的源体系（集成源体系 / 轻集成源体系）的维度，
 * 没有源体系时同方案体系。
 */
public class MappingContext {

    private final DimSide target;

    private final DimSide source;

    private final DynamicObject scheme;

    public MappingContext(DynamicObject scheme) {
        this.scheme = scheme;
        // The scheme must come with its model reference loaded.
        long modelId = scheme.getDynamicObject("model").getLong("id");
        target = new DimSide(modelId);
        long srcModelId = 0L;
        // The first reference that has a model wins, and later ones are ignored; an id of 0 counts
        // as not set.
        for (String ref : new String[]{"issrcmodel", "modelconfig"}) {
            DynamicObject srcModel = scheme.getDynamicObject(ref);
            if (srcModelId == 0L && srcModel != null && srcModel.getDynamicObject("model") != null) {
                srcModelId = srcModel.getDynamicObject("model").getLong("id");
            }
        }
        source = new DimSide(srcModelId == 0L ? modelId : srcModelId);
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    /** 方案的源系统为 NG 源系统（源系统编码以 NG 开头） */
    public boolean isSrcNg() {
        DynamicObject src = scheme.getDynamicObject("issrc");
        // Returns false when the source system or its number is null.
        return src != null && src.getString("number") != null && src.getString("number").startsWith("NG");
    }

    public DimSide getTarget() {
        return target;
    }

    public DimSide getSource() {
        return source;
    }

    /** 映射的一侧：维度所在体系 */
    public static class DimSide {

        private final long modelId;

        DimSide(long modelId) {
            this.modelId = modelId;
        }

        /** 维度选择的实体 */
        public String getDimEntity() {
            return "bcm_dimension";
        }

        /** 维度来自的体系（编码） */
        public String byFrom() {
            return MemberReader.findModelNumberById(modelId);
        }

        /** 维度选择：本侧体系的维度 */
        public QFilter getDimQFilter(IDataModel model, IFormView view) {
            return new QFilter("model", "=", modelId);
        }

        /** 缺省值选择：所选维度（页面参数 dimDyn）在本侧体系的成员 */
        public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
            // Without the dimDyn parameter, the filter covers every member of this side's model.
            DynamicObject dim = (DynamicObject) view.getFormShowParameter().getCustomParam("dimDyn");
            QFilter filter = new QFilter("model", "=", modelId);
            if (dim != null) {
                filter.and(new QFilter("dimension", "=", dim.getLong("id")));
            }
            return filter;
        }

        /** 维度的成员实体 */
        public String getDimEntityName(Long dimId) {
            return MemberReader.getDimensionDynById(dimId).getString("membermodel");
        }
    }
}
