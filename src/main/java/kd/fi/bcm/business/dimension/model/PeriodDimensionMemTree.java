/*
 * Expands a period dimension root into preset child members according to the granularity flags on
 * its model. Each enabled granularity hangs its own subtree off this root, in the order month,
 * quarter, half-year. The add helper creates a node, attaches it with addChild and returns it, so
 * the node can be the parent of the next level. The model must be set first, because
 * initSpecialTrees reads the flags through getModel.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * 预置的期间树：按体系的期间粒度生成下级成员。
 * <ul>
 * <li>月（isdetailtomonth）：M_M01..M_M12；含季（mincludeqrt）时按季 M_Q1..M_Q4 汇总，含年（mincludeyear）时再汇总到 M_Y；
 * 含13期（monthinclude13）时加 M_M13（不参与汇总）</li>
 * <li>季（isdetailtoqrt）：Q_Q1..Q_Q4；含年（qrtincludeyear）时汇总到 Q_Y</li>
 * <li>半年（isdetailtohalfyear）：HF_HF1、HF_HF2</li>
 * </ul>
 */
public class PeriodDimensionMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

    private static final String[] QUARTERS = {"一季度", "二季度", "三季度", "四季度"};

    /**
     * This concrete node type only sets number and name; everything else comes from addChild.
     */
    private static class Node extends AbstractDimensionMemTree {
        Node(String number, String name) {
            setNumber(number);
            setName(name);
        }
    }

    @Override
    public void initSpecialTrees() {
        DynamicObject model = getModel();
        if (model.getBoolean("isdetailtomonth")) {
            // Without the year flag, the quarters or months attach directly to the root.
            AbstractDimensionMemTree year = model.getBoolean("mincludeyear") ? add(this, "M_Y", yearName()) : this;
            for (int q = 0; q < 4; q++) {
                // Without the quarter flag, the months attach to the year node or to the root.
                AbstractDimensionMemTree parent = model.getBoolean("mincludeqrt") ? add(year, "M_Q" + (q + 1), QUARTERS[q]) : year;
                // Quarter q covers months 3q+1 to 3q+3. For q = 1 that is M_M04 to M_M06, with
                // %02d padding the month to two digits.
                for (int m = q * 3 + 1; m <= q * 3 + 3; m++) {
                    add(parent, String.format("M_M%02d", m), m + ResManager.loadKDString("月", "PeriodDimensionMemTree_0", "fi-bcm-business"));
                }
            }
            if (model.getBoolean("monthinclude13")) {
                // The thirteenth period sits under the year node, or under the root, and gets the
                // SKIP sign instead of ADD; the OLAP call maps SKIP to 0.
                add(year, "M_M13", ResManager.loadKDString("13期", "PeriodDimensionMemTree_1", "fi-bcm-business")).setAggoprt(AggOprtEnum.SKIP.sign);
            }
        }
        if (model.getBoolean("isdetailtoqrt")) {
            AbstractDimensionMemTree year = model.getBoolean("qrtincludeyear") ? add(this, "Q_Y", yearName()) : this;
            for (int q = 0; q < 4; q++) {
                add(year, "Q_Q" + (q + 1), QUARTERS[q]);
            }
        }
        if (model.getBoolean("isdetailtohalfyear")) {
            add(this, "HF_HF1", ResManager.loadKDString("上半年", "PeriodDimensionMemTree_2", "fi-bcm-business"));
            add(this, "HF_HF2", ResManager.loadKDString("下半年", "PeriodDimensionMemTree_3", "fi-bcm-business"));
        }
    }

    private static String yearName() {
        return ResManager.loadKDString("全年", "PeriodDimensionMemTree_4", "fi-bcm-business");
    }

    private static AbstractDimensionMemTree add(AbstractDimensionMemTree parent, String number, String name) {
        Node node = new Node(number, name);
        parent.addChild(node);
        return node;
    }
}
