/*
 * For the floating base point that covers a cell, handles each hidden dimension line that names a
 * source dimension. With addMem false it removes the hidden dimension's members from the cell's
 * member list. With addMem true it copies the first member of the source dimension into the hidden
 * dimension. The cell's member list, kept in its user object, is the only state read and written.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 浮动区隐藏的维度线：隐藏维度的成员取自另一维度（numberfrom，如我方公司取组织）。addMem 为 true 时按来源维度的成员补上
 * 隐藏维度的成员，否则去掉隐藏维度的成员
 */
public class HideLogicImpl {

    private HideLogicImpl() {
    }

    public static void checkAndFixHideMember(long modelId, SpreadManager sm, Cell cell, boolean addMem) {
        // A null cell, or a cell that lies in no floating base point, returns with nothing
        // changed.
        if (cell == null) {
            return;
        }
        BasePointInfo bp = TemplateFloatUtil.getBasePointInfoByRowAndCol(sm, cell.getRow(), cell.getCol());
        if (bp == null) {
            return;
        }
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            // Only hidden lines with a source dimension are handled; all other lines are skipped.
            if (!line.isIshide() || line.getNumberfrom() == null) {
                continue;
            }
            String hideDim = line.getDimension().getNumber();
            if (!addMem) {
                // The list is copied, filtered by dimension number and stored back under
                // "dimmembers", so each hidden line works on the result of the previous one.
                java.util.List<IDimMember> members = new java.util.ArrayList<>(cell.getMemberFromUserObject());
                members.removeIf(m -> hideDim.equals(m.getDimension().getNumber()));
                cell.putUserObject("dimmembers", members);
                continue;
            }
            // Only the first member whose dimension number equals the source dimension is used.
            // Its number serves twice: a source member numbered X yields member X in the hidden
            // line's dimension.
            for (IDimMember from : cell.getMemberFromUserObject()) {
                if (line.getNumberfrom().equals(from.getDimension().getNumber())) {
                    cell.addDim2UserObject(new DimMember(from.getName(), from.getNumber(), from.getNumber(), line.getDimension()));
                    break;
                }
            }
        }
    }
}
