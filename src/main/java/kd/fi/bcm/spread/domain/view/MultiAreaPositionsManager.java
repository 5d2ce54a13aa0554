package kd.fi.bcm.spread.domain.view;

import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.AreaManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 多区域表格的区域管理：各区域及其行列维度
 */
public class MultiAreaPositionsManager extends AreaManager {

    private static final long serialVersionUID = 1L;

    public MultiAreaPositionsManager(List<PositionInfo> positionInfos) {
        super(positionInfos);
    }
}
