/*
 * Creates the preset report scenario members for each period granularity enabled on a model and
 * fills in each scenario's applicable periods. Both public methods iterate the same
 * granularity-to-scene map from presetScenes, so a change there affects both. checkAndSetScenario
 * saves missing scenes under the scenario root through AbstractDimensionMemTree and also creates
 * them in the OLAP store. presetSPConfig only updates scenes that already exist, so it has an
 * effect on a new scene only after that scene and the leaf period members have been saved.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 预置维度：各期间粒度的预置报表情景（月报 MRpt、季报 QRpt、半年报 HRpt）及其适用期间（情景期间配置）
 */
public class PreDimensionUtil {

    private PreDimensionUtil() {
    }

    /** 体系开启的期间粒度 -> 预置情景编码、名称、适用期间的编码前缀 */
    private static Map<String, String[]> presetScenes(DynamicObject model) {
        // Insertion order (month, quarter, half-year) fixes the order in which scenes are created,
        // and therefore their dseq. Each value is {scene name, period number prefix}.
        Map<String, String[]> scenes = new LinkedHashMap<>();
        if (model.getBoolean("isdetailtomonth")) {
            scenes.put("MRpt", new String[]{ResManager.loadKDString("月报", "PreDimensionUtil_0", "fi-bcm-business"), "M_M"});
        }
        if (model.getBoolean("isdetailtoqrt")) {
            scenes.put("QRpt", new String[]{ResManager.loadKDString("季报", "PreDimensionUtil_1", "fi-bcm-business"), "Q_Q"});
        }
        if (model.getBoolean("isdetailtohalfyear")) {
            scenes.put("HRpt", new String[]{ResManager.loadKDString("半年报", "PreDimensionUtil_2", "fi-bcm-business"), "HF_HF"});
        }
        return scenes;
    }

    /** 体系开启的期间粒度都有其预置报表情景：没有的在情景根成员下新建（连同多维库成员） */
    public static void checkAndSetScenario(DynamicObject model) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{
                new QFilter("model", "=", model.getPkValue()).and("number", "=", DimTypesEnum.SCENARIO.getNumber())});
        // The scenario root is the member whose long number equals the scenario dimension number.
        DynamicObject root = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[]{
                new QFilter("model", "=", model.getPkValue()).and("longnumber", "=", DimTypesEnum.SCENARIO.getNumber())});
        // Without the scenario dimension or its root, nothing is created.
        if (dimension == null || root == null) {
            return;
        }
        // New scenes are numbered after the root's existing children: with 2 children present, two
        // new scenes get dseq 3 and 4.
        int dseq = QueryServiceHelper.query("bcm_scenemembertree", "id", new QFilter[]{new QFilter("parent", "=", root.getLong("id"))}).size();
        for (Map.Entry<String, String[]> scene : presetScenes(model).entrySet()) {
            // A scene counts as present if any member of the model has that number, wherever that
            // member sits.
            if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{
                    new QFilter("model", "=", model.getPkValue()).and("number", "=", scene.getKey())})) {
                continue;
            }
            // An anonymous subclass is used because the tree node type is abstract.
            AbstractDimensionMemTree node = new AbstractDimensionMemTree() {
            };
            node.setModel(model);
            // The full dimension row is loaded because saving reads its member entity and its
            // number; the earlier query fetched only the id.
            node.setDimension(BusinessDataServiceHelper.loadSingle(dimension.getLong("id"), "bcm_dimension"));
            node.setNumber(scene.getKey());
            node.setName(scene.getValue()[0]);
            // The parent is set by id only, so saving loads the root to take its number, long
            // number and level.
            node.setParent(root.getLong("id"));
            node.setDseq(++dseq);
            // Only this node is saved, without children, and its OLAP member is created.
            node.actionSaveTreeMemAndOlap(false, true);
        }
    }

    /** 开启的期间粒度的预置情景：适用期间设为该粒度的明细期间 */
    public static void presetSPConfig(DynamicObject model) {
        for (Map.Entry<String, String[]> scene : presetScenes(model).entrySet()) {
            DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,sceneperiod", new QFilter[]{
                    new QFilter("model", "=", model.getPkValue()).and("number", "=", scene.getKey())});
            if (scenes.length == 0) {
                continue;
            }
            // The first matching scene is updated, and its period list is replaced rather than
            // appended to.
            DynamicObjectCollection periods = scenes[0].getDynamicObjectCollection("sceneperiod");
            periods.clear();
            // This selects the leaf periods whose number starts with the scene's prefix, in dseq
            // order.
            for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[]{
                    new QFilter("model", "=", model.getPkValue()).and("isleaf", "=", true)
                            .and("number", "like", scene.getValue()[1] + "%")}, "dseq")) {
                periods.addNew().set("fbasedataid", period.getLong("id"));
            }
            SaveServiceHelper.save(scenes);
        }
    }
}
