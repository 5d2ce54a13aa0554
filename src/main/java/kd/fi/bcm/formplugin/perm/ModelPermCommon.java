/*
 * Builds the scope of models that roles can be assigned, as the ids of every bcm_model record
 * ordered by id and joined with commas.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色分配的体系范围：应用下可分配的体系(维度对象)id列表
 */
public class ModelPermCommon {

    private ModelPermCommon() {
    }

    /**
     * 可分配的体系id，以逗号连接，例如 "1,2"。appId、entity 为打开角色页面的应用和页面，所有体系都在范围内。
     */
    public static String getModelScop(String appId, String entity) {
        // The query has no filter, so appId and entity do not change the result. With no model
        // records, the method returns an empty string.
        List<String> ids = new ArrayList<>(16);
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", new QFilter[0], "id")) {
            ids.add(model.getString("id"));
        }
        return String.join(",", ids);
    }
}
