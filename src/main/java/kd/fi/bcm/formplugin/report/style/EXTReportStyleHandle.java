/*
 * Locks extended-area cells that come back with a business status. statusControl first gathers the
 * multidimensional data cells inside every position that has extend info, and collects the
 * dimensions their members use. It then builds one status query: viewpoint and page members become
 * fixed dimensions, the collected dimensions become cross dimensions, and each cell's members
 * become one cross row. Each cell is mapped to its packed key, and the cells whose key appears in
 * the returned status map are locked.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 扩展区域的状态控制：扩展行上的多维单元格按视点、页面成员加单元格成员查状态，有状态的锁定
 */
public class EXTReportStyleHandle {

    /** 扩展区域要查的状态类型 */
    public static final List<Integer> types = Arrays.asList(StatusCodeEnum.NoPermControl.getCode(),
            StatusCodeEnum.ValidEntityControl.getCode(), StatusCodeEnum.PeriodManageControl.getCode(),
            StatusCodeEnum.InputMemberControl.getCode());

    private final AbstractMultiReportPlugin plugin;

    public EXTReportStyleHandle(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public void statusControl() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Cell> cells = new ArrayList<>(16);
        // A TreeSet keeps the cross dimensions sorted and unique, so the key packer and the cross
        // member lists below use the same fixed order.
        TreeSet<String> crossDims = new TreeSet<>();
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            if (pos.getExtendInfo() == null) {
                continue;
            }
            // For each extended position the whole first sheet is walked, and only cells inside
            // that position are kept.
            sm.getBook().getSheet(0).iteratorCells(cell -> {
                if (cell.isMdDataDomain() && pos.contains(cell.getRow(), cell.getCol())) {
                    cells.add(cell);
                    cell.getNotNullMemberUserObject().forEach(m -> crossDims.add(m.getDimension().getNumber()));
                }
            });
        }
        // With no extended data cells no status query is made.
        if (cells.isEmpty()) {
            return;
        }
        QueryStatusCommandInfo info = new QueryStatusCommandInfo(plugin.getModelNumber());
        FilterView filter = sm.getFilter();
        List<IDimMember> fixMembers = new ArrayList<>(filter.getViewPointDomain().getAllMembers());
        fixMembers.addAll(filter.getPageDomain().getAllMembers());
        fixMembers.forEach(m -> info.addFixDimension(m.getDimension().getNumber(), TemplateUtil.getMemberNumber(m)));
        List<String> dims = new ArrayList<>(crossDims);
        info.setCrossDimensions(dims);
        info.setBizStatusQueryTypes(types);
        // For dims [A, B] and members A=a1, B=b1 the packer yields "A|a1;B|b1;"; a dimension the
        // cell lacks is written as "null".
        info.setKeyPacker(membs -> {
            StringBuilder sb = new StringBuilder();
            dims.forEach(d -> sb.append(d).append('|').append(membs.get(d)).append(';'));
            return sb.toString();
        });
        Map<String, List<Cell>> key2Cells = new HashMap<>(16);
        for (Cell cell : cells) {
            Map<String, String> members = new HashMap<>(8);
            cell.getNotNullMemberUserObject().forEach(m -> members.put(m.getDimension().getNumber(), TemplateUtil.getMemberNumber(m)));
            List<String> cross = new ArrayList<>(dims.size());
            // Cross members follow the order of dims, with null for any dimension the cell has no
            // member in.
            dims.forEach(d -> cross.add(members.get(d)));
            info.addCrossMembers(cross);
            // Cells with equal members share one key, so a single status entry locks all of them.
            key2Cells.computeIfAbsent(info.packKey(members), k -> new ArrayList<>(2)).add(cell);
        }
        Map<String, StatusResult> statusMap = BizStatusServer.queryExtStatus(new BizStatusContext(info));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        // Batch mode is switched on before the lock calls, and startToInvoke is called only after
        // all of them.
        invoker.setBatch(true);
        // Status keys with no matching cell fall back to an empty list and lock nothing.
        statusMap.keySet().forEach(key -> key2Cells.getOrDefault(key, new ArrayList<>(0))
                .forEach(c -> invoker.lockCell(c.getRow(), c.getCol(), 1, 1)));
        invoker.startToInvoke();
    }
}
