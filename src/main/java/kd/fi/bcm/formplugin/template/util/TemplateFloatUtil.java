package kd.fi.bcm.formplugin.template.util;

import java.util.Collections;
import java.util.Map;

import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * 模板浮动设置的查找：单元格所在的区域、浮动基点及浮动维度线
 */
public class TemplateFloatUtil {

    private TemplateFloatUtil() {
    }

    /** 单元格所在的区域，不在区域内时为 null */
    public static PositionInfo getPositionInfoByRowAndCol(SpreadManager sm, int r, int c) {
        return sm.getInAreaPositionByRow(r, c);
    }

    /** 单元格所在的浮动基点：区域内，且行（横向时为列）落在基点的浮动范围内；没有时为 null */
    public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager sm, int r, int c) {
        PositionInfo ps = getPositionInfoByRowAndCol(sm, r, c);
        if (ps == null) {
            return null;
        }
        for (BasePointInfo bp : ps.getBasePoints()) {
            RangeModel range = new RangeModel(bp.getDynaRange());
            if (bp.isDirectHoriz() ? range.isColInArea(c) : range.isRowInArea(r)) {
                return bp;
            }
        }
        return null;
    }

    /**
     * 单元格上设定的浮动维度线：所在基点中，偏移（自基点范围起点）正好落在该单元格列（横向时为行）上的浮动维度线
     */
    public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager sm, int r, int c) {
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, r, c);
        if (bp == null) {
            return new BasePointInnerLineInfo[0];
        }
        RangeModel range = new RangeModel(bp.getDynaRange());
        int index = bp.isDirectHoriz() ? r - range.getY_start() : c - range.getX_start();
        return bp.getBasePointInnerLineInfo().stream().filter(l -> l.isFloated() && l.getOffset() == index)
                .toArray(BasePointInnerLineInfo[]::new);
    }

    /** 扩展字段关联的维度（getDimDy），字段没有关联维度时 getDimDy 为 null */
    public static MultiF7Results getExtNumWithDim(Long modelId, String extCol) {
        Map<String, MultiF7Results> results = ExtDataUtil.getMultiF7ValueByExtMems(Collections.singletonList(extCol), modelId);
        MultiF7Results result = results.get(extCol);
        return result != null ? result : MultiF7Results.buildMultiF7Results(new String[0], modelId, null);
    }
}
