/*
 * Provides one static helper that attaches a typed value to a cell as a temporary member, or only
 * validates it when no cell is given; the boolean result tells the caller whether the input counts
 * as a member at all.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * 静默成员：开启静默成员参数时，浮动行上录入的维度中没有的成员先作为临时成员挂到单元格上，不报错
 */
public class FloatSilentMemImpl {

    private FloatSilentMemImpl() {
    }

    /**
     * 把 input（编码和名称都取它）作为维度 dim（名称, 编码）的临时成员挂到单元格上（单元格为 null 时只做校验）；
     * 输入为空时不算成员
     */
    public static boolean setTempMember(BasePointInnerLineInfo bn, Cell cell, Pair<String, String> dim, String input) {
        // Null, empty or whitespace-only input returns false before the cell is touched, so
        // nothing is attached.
        if (input == null || input.trim().isEmpty()) {
            return false;
        }
        if (cell != null) {
            // The member model is the unique code of the line's dimension; without line info it
            // stays null.
            String memberModel = bn == null ? null : bn.getDimension().getUqCode();
            // The raw input fills all three string arguments, and the dimension is built from the
            // pair's first and second values as given.
            DimMember temp = new DimMember(input, input, input, new Dimension(dim.p1, dim.p2, memberModel));
            temp.setTemp(true);
            cell.addDim2UserObject(temp);
        }
        return true;
    }
}
