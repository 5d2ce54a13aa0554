/*
 * After a filter dimension gets new members, copies its member list into every row and column
 * dimension with the same number in each area of the spread, replacing the members they had.
 */
package kd.fi.bcm.formplugin.report.linkreport;

import java.util.ArrayList;

import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 联查报表：筛选维度换了成员后，区域行列上同一维度的成员随之换成新成员
 */
public class LinkReportUtil {

    private LinkReportUtil() {
    }

    public static void changeRCSysValue(IDimension dim, SpreadManager sm) {
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            replace(p.getRowDomain().getDimensions(), dim);
            replace(p.getColDomain().getDimensions(), dim);
        }
    }

    private static void replace(java.util.List<IDimension> dims, IDimension dim) {
        for (IDimension d : dims) {
            // Dimensions are matched by number, not by identity.
            if (d.getNumber().equals(dim.getNumber())) {
                // The old members are cleared first, so the target ends up with exactly the
                // source's members in the source's order.
                d.getMembers().clear();
                for (IDimMember m : new ArrayList<>(dim.getMembers())) {
                    d.addMember(m);
                }
            }
        }
    }
}
