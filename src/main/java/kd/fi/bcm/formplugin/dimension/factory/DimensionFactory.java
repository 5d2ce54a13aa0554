/*
 * Static factory for DimemberBaseAction; the cut and paste variant also passes the model id to the
 * action.
 */
package kd.fi.bcm.formplugin.dimension.factory;

import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;

/**
 * 维度成员操作(新增、剪切、粘贴校验)的创建入口
 */
public class DimensionFactory {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DimensionFactory() {
    }

    public static DimemberBaseAction getDimesionMemberAction(String id, String dimensionNumber, String entityName, String actionId) {
        return new DimemberBaseAction(id, dimensionNumber, entityName, actionId);
    }

    /**
     * 剪切、粘贴校验用：带体系(查体系编码)；合并方案由 checkCutOperation 的参数给出
     */
    public static DimemberBaseAction getMemberCutAction(String id, String dimensionNumber, String entityName, String actionId,
                                                        String modelId, Long schemeId) {
        return new DimemberBaseAction(id, dimensionNumber, entityName, actionId, modelId);
    }
}
