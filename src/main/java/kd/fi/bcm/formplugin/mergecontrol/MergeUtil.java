/*
 * Turns a cell's dimension map (keys "Entity", "Scenario", "Year", "Period") into a FixedItem
 * through toFixedItem. It runs merges with MergeControlHelper.execMerge and reports through
 * showResult. calculateResult merges the cell's entity once under a default condition.
 * calcAllMergeResult collects the entity's non-leaf descendants in post-order, plus the entity
 * itself, and merges each with includeSon set, stopping at the first failure. A missing member
 * aborts with a tip before any merge runs.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/** Merge calculations started from a data cell (its entity, scenario, year and period). */
public final class MergeUtil {

    private MergeUtil() {
    }

    /** 合并计算: merges the cell's entity from its direct children. */
    public static void calculateResult(long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
        FixedItem item = toFixedItem(modelId, dimNumber2MembNumber, view);
        if (item == null) {
            return;
        }
        ResultBox box = MergeControlHelper.execMerge(item, new MergeCondition());
        // One organization was merged; the count is shown only on success.
        showResult(view, box, 1);
    }

    /** 一键合并: merges every merge node under the cell's entity, lowest first, then the entity itself. */
    public static void calcAllMergeResult(long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
        FixedItem item = toFixedItem(modelId, dimNumber2MembNumber, view);
        if (item == null) {
            return;
        }
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        // Starts from the cell's entity. Children are collected before parents, so the tree
        // A{B{b1}, C{c1}} gives [B, C, A]. If the entity is a leaf, the list is empty and 0 is
        // reported.
        collectMergeNodes(MemberReader.findEntityMemberById(modelId, item.getOrg().getId()), nodes);
        MergeCondition condition = new MergeCondition();
        condition.setIncludeSon(true);
        for (IDNumberTreeNode node : nodes) {
            // The same FixedItem is reused and its org is overwritten on each pass, so the merges
            // run strictly in list order.
            item.setOrg(SimpleItem.newOne(node.getId(), node.getNumber()));
            ResultBox box = MergeControlHelper.execMerge(item, condition);
            // Stops at the first failure; nodes merged before it stay merged, and its message is
            // shown.
            if (box.isNotSuccess()) {
                showResult(view, box, 0);
                return;
            }
        }
        // Reports how many nodes were merged, for example 3 for [B, C, A].
        showResult(view, ResultBox.of(), nodes.size());
    }

    private static void collectMergeNodes(IDNumberTreeNode node, List<IDNumberTreeNode> nodes) {
        // Leaves and the NotFoundTreeNode sentinel (compared by identity) are not merge nodes and
        // add nothing.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.isLeaf()) {
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            collectMergeNodes(child, nodes);
        }
        nodes.add(node);
    }

    private static void showResult(IFormView view, ResultBox box, int count) {
        if (box.isNotSuccess()) {
            view.showTipNotification(box.getMessageText());
        } else {
            // Success text with %s replaced by the merged count.
            view.showSuccessNotification(String.format(ResManager.loadKDString("合并计算完成，共合并%s个组织。",
                    "MergeUtil_1", "fi-bcm-formplugin"), count));
        }
    }

    private static FixedItem toFixedItem(long modelId, Map<String, String> dims, IFormView view) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Entity is looked up by model id, the other members by model number under fixed dimension
        // numbers. A key missing from the map passes null into the lookup, and the result is then
        // checked by isMissing.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelId, dims.get("Entity"));
        IDNumberTreeNode scenario = MemberReader.findMemberByNumber(modelNum, "Scenario", dims.get("Scenario"));
        IDNumberTreeNode year = MemberReader.findMemberByNumber(modelNum, "Year", dims.get("Year"));
        IDNumberTreeNode period = MemberReader.findMemberByNumber(modelNum, "Period", dims.get("Period"));
        if (isMissing(org) || isMissing(scenario) || isMissing(year) || isMissing(period)) {
            view.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51",
                    "fi-bcm-formplugin"));
            return null;
        }
        // Argument order is model, scenario, year, period, org; each SimpleItem pairs an id with a
        // number.
        return FixedItem.newOne(SimpleItem.newOne(modelId, modelNum), SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                SimpleItem.newOne(year.getId(), year.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                SimpleItem.newOne(org.getId(), org.getNumber()));
    }

    private static boolean isMissing(IDNumberTreeNode node) {
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode;
    }
}
