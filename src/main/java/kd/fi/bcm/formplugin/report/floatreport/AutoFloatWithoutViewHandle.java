/*
 * The setters supply the model id, the display pattern, the organization and period suppliers, the
 * scenario and the extension handler; autoFloat reads them, so they take effect only if set before
 * it runs. For each base point, floatBasePoint collects the floated lines, and expand and match
 * turn each line's member scopes into members. filterWithData then keeps the combinations that
 * have data, using one OLAP query. Rows or columns are inserted, and fillLine stamps each line.
 * The range shifts caused by insertion are applied to every position, so later base points see
 * updated ranges.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 不经界面的自动浮动（后台导出用）：每个浮动基点按浮动维度的成员范围展开成员组合，只留有数据的组合，
 * 模板上的浮动行（列）按组合数复制，各行（列）的数据单元格带上该组合的成员，浮动维度线上显示成员；
 * 每个浮动区域的结果登记在线程缓存 "floatarea" 中（{@link AutoFloatLogicImpl.FloatArea}），扩展区域交给扩展区域处理
 */
public class AutoFloatWithoutViewHandle {

    /** 线程缓存：浮动区域的结果 */
    public static final String FLOAT_AREA = "floatarea";
    /** 线程缓存：浮动方向（true 为按列浮动） */
    public static final String FLOAT_TYPE = "floattype";

    /**
     * The single measure queried; a combination counts as having data when this measure has a
     * value.
     */
    private static final String MEASURE = "FMONEY";

    private final SpreadManager sm;
    private final TemplateModel templateModel;
    /**
     * 0 until setModelId is called; both the model number lookup and the member ranges use it.
     */
    private long modelId;
    private PositionInfo.FloatMemDisplayPattern floatDisplayPattern;
    private IRelaMembSupplier<String, String> relaMembSupplier;
    private IRelaMembSupplier<String, String> periodSupplier;
    private String sceneNumber;
    private long orgSchemeId;
    private ExtReportModelHandle extModelHandle;

    public AutoFloatWithoutViewHandle(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
        this.floatDisplayPattern = floatDisplayPattern;
    }

    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    @SuppressWarnings("unchecked")
    public void setPeriodSupplier(IRelaMembSupplier periodSupplier) {
        // Stores a raw supplier into the typed field; the warning suppression covers that
        // assignment.
        this.periodSupplier = periodSupplier;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public void setOrgSchemeId(long orgSchemeId) {
        this.orgSchemeId = orgSchemeId;
    }

    public void setExtModelHandle(ExtReportModelHandle extModelHandle) {
        this.extModelHandle = extModelHandle;
    }

    /** 记下本线程表格的浮动方向 */
    public static void cacheFloatType(boolean isDirectHoriz) {
        ThreadCache.put(FLOAT_TYPE, isDirectHoriz);
    }

    /**
     * 浮动：先展开各浮动基点，再由扩展区域处理加载扩展数据
     *
     * @param isCsl  合并报表
     * @param orgNum 导出的组织
     */
    public void autoFloat(boolean isCsl, String orgNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The loops run over copies of the position set and base point lists, so they do not
        // depend on changes made to those collections while floating.
        List<PositionInfo> positions = new ArrayList<>(sm.getAreaManager().getPostionInfoSet());
        for (PositionInfo ps : positions) {
            for (BasePointInfo bp : new ArrayList<>(ps.getBasePoints())) {
                floatBasePoint(modelNum, ps, bp, orgNum);
            }
        }
        // The extension handler runs once, after all base points, and only if some position has
        // extend info; break prevents a second call.
        if (extModelHandle != null) {
            for (PositionInfo ps : positions) {
                if (ps.getExtendInfo() != null) {
                    extModelHandle.autoLoadExtReport(sm, relaMembSupplier, null);
                    break;
                }
            }
        }
    }

    /** 去掉浮动后没有数据的浮动行（列），见 {@link TemplateFloatUtil#clearNoDataRC(SpreadManager)} */
    public void clearNoDataRC(SpreadManager spreadManager) {
        TemplateFloatUtil.clearNoDataRC(spreadManager);
    }

    private void floatBasePoint(String modelNum, PositionInfo ps, BasePointInfo bp, String orgNum) {
        List<BasePointInnerLineInfo> floated = new ArrayList<>(2);
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            if (line.isFloated()) {
                floated.add(line);
            }
        }
        // A base point with no floated line is left untouched and records no FloatArea.
        if (floated.isEmpty()) {
            return;
        }
        boolean col = bp.isDirectHoriz();
        // Read before inserting, so the FloatArea keeps the area as it was at float time.
        String areaRange = ps.getAreaRange();
        RangeModel range = new RangeModel(bp.getDynaRange());
        // The first row of the float range, or the first column for horizontal floats; it is the
        // template line that the copies are made from.
        int line0 = col ? range.getX_start() : range.getY_start();

        List<List<IDimMember>> members = new ArrayList<>(floated.size());
        for (BasePointInnerLineInfo line : floated) {
            members.add(expand(modelNum, line));
        }
        List<List<IDimMember>> combos = new ArrayList<>(16);
        // Filled from the per-line member lists; later code reads combo.get(i) as the member of
        // floated line i.
        kd.fi.bcm.common.util.CartesianUtil.descarteObjs(members, combos, 0, new ArrayList<>(4));
        List<List<IDimMember>> withData = filterWithData(modelNum, ps, floated, combos, orgNum);

        Sheet sheet = sm.getBook().getSheet(0);
        // The template line holds the first combination, so only size-1 lines are inserted: 4
        // combinations with data insert 3 lines, at line0+1 to line0+3. When no combination has
        // data, nothing is inserted or filled.
        int insert = Math.max(withData.size() - 1, 0);
        if (insert > 0) {
            // A snapshot of the template line, taken before inserting and kept in its own list.
            List<Cell> template = new ArrayList<>(col ? sheet.getCol(line0) : sheet.getTableRow(line0));
            for (int i = 1; i <= insert; i++) {
                if (col) {
                    sheet.insertColumn(line0 + i);
                } else {
                    sheet.insertRow(line0 + i);
                }
                for (Cell t : template) {
                    if (t == null) {
                        continue;
                    }
                    Cell copy = col ? sheet.getCell(t.getRow(), line0 + i, true) : sheet.getCell(line0 + i, t.getCol(), true);
                    // A deep copy, so the new cells share no user objects or other mutable state
                    // with the template cell.
                    Cell src = ObjectSerialUtil.deepCopy(t);
                    copy.setValue(src.getValue());
                    copy.setFormula(src.getFormula());
                    if (src.getUserObject() != null) {
                        src.getUserObject().forEach(copy::putUserObject);
                    }
                    copy.setMdDataDomain(src.isMdDataDomain());
                }
            }
            // Built from the first inserted index, a direction flag (1 for columns, 0 for rows)
            // and the inserted count, then applied to every position so every area's range
            // accounts for the new lines.
            AdjustRangeEvent event = new AdjustRangeEvent(line0 + 1, col ? 1 : 0, insert);
            for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
                p.adjustRange(event);
            }
        }
        // Line line0+i receives combination i, in combination order.
        for (int i = 0; i < withData.size(); i++) {
            fillLine(sheet, ps, bp, floated, withData.get(i), line0 + i, col);
        }
        // Gets or creates the thread's list and puts it back. deledata is empty because
        // combinations without data are never inserted, so nothing has to be deleted.
        List<AutoFloatLogicImpl.FloatArea> cache = ThreadCache.get(FLOAT_AREA);
        if (cache == null) {
            cache = new ArrayList<>(4);
        }
        // bp.getDynaRange() is read after the range adjustment, so it holds the floated range.
        cache.add(new AutoFloatLogicImpl.FloatArea(areaRange, insert, col, bp.getOriginalDynaRange(), bp.getDynaRange(),
                new ArrayList<>()));
        ThreadCache.put(FLOAT_AREA, cache);
    }

    /** 浮动维度线的成员：各范围展开的成员（去重，按范围顺序），没有范围时为整个维度的成员 */
    private List<IDimMember> expand(String modelNum, BasePointInnerLineInfo line) {
        IDimension dim = line.getDimension();
        Map<String, IDimMember> result = new LinkedHashMap<>(16);
        List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
        // With no scope, expansion starts from the member whose number equals the dimension
        // number, using range VALUE_50; if that member is not found, the list stays empty and the
        // base point gets no data.
        if (scopes.isEmpty()) {
            IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dim.getNumber());
            if (root != null && root != IDNumberTreeNode.NotFoundTreeNode) {
                match(modelNum, dim, new MembRangeItem(dim.getUqCode(), root.getId(), dim.getNumber(), RangeEnum.VALUE_50,
                        false, modelId), result);
            }
        }
        // Scopes add members in order, and a member met twice keeps its first position.
        for (DynaMembScopeInfo scope : scopes) {
            match(modelNum, dim, new MembRangeItem(dim.getUqCode(), scope.getMember().getId(), scope.getMember().getNumber(),
                    RangeEnum.getRangeByVal(scope.getRangeId()), scope.isCustom(), modelId), result);
        }
        return new ArrayList<>(result.values());
    }

    private void match(String modelNum, IDimension dim, MembRangeItem item, Map<String, IDimMember> result) {
        item.matchItems(c -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), c.number);
            // The number is used as the name when the member is not found in the tree.
            String name = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? c.number : node.getName();
            DimMember m = new DimMember(name, c.number, name, dim);
            // A missing id becomes 0.
            m.setId(c.id == null ? 0L : c.id);
            result.putIfAbsent(c.number, m);
        });
    }

    /** 有数据的成员组合（保持组合顺序）：按表格的公共维度成员、导出组织与期间查多维数据 */
    private List<List<IDimMember>> filterWithData(String modelNum, PositionInfo ps, List<BasePointInnerLineInfo> floated,
            List<List<IDimMember>> combos, String orgNum) {
        if (combos.isEmpty()) {
            // Returns the same empty list without querying.
            return combos;
        }
        Map<String, String> common = new LinkedHashMap<>(16);
        // Later domains overwrite earlier ones, so a dimension in both the page and column domains
        // takes the column member; only the first member of each dimension is used.
        putMembers(common, sm.getFilter().getViewPointDomain().getDimensions());
        putMembers(common, sm.getFilter().getPageDomain().getDimensions());
        putMembers(common, ps.getColDomain().getDimensions());
        // The scene number fills Scenario only when no domain has set it.
        if (sceneNumber != null && !common.containsKey("Scenario")) {
            common.put("Scenario", sceneNumber);
        }
        String process = common.get("Process");
        // The supplier maps the Process member to an entity; when there is no supplier or it
        // returns null, the export organization is used.
        String entity = relaMembSupplier != null ? relaMembSupplier.get(process) : orgNum;
        common.put("Entity", entity == null ? orgNum : entity);
        if (periodSupplier != null && common.containsKey("Period")) {
            common.put("Period", periodSupplier.get(common.get("Period")));
        }
        // The relative year names are replaced by the spread's concrete years when those are set.
        if ("CurrentYear".equals(common.get("Year")) && sm.getCurrentYear() != null) {
            common.put("Year", sm.getCurrentYear());
        } else if ("LastYear".equals(common.get("Year")) && sm.getLastYear() != null) {
            common.put("Year", sm.getLastYear());
        }
        SelectCommandInfo info = new SelectCommandInfo();
        List<String> dims = new ArrayList<>(floated.size());
        floated.forEach(l -> dims.add(l.getDimension().getNumber()));
        info.addDims(dims.toArray(new String[0]));
        info.addMeasures(MEASURE);
        // Every non-floated dimension gets a fixed filter.
        common.forEach((d, m) -> {
            if (!dims.contains(d)) {
                info.addFilter(d, m);
            }
        });
        // Each floated dimension is filtered by its members across all combinations, so the query
        // may return cells beyond the combinations; only the combination keys are checked below.
        for (int i = 0; i < dims.size(); i++) {
            List<String> numbers = new ArrayList<>(combos.size());
            for (List<IDimMember> combo : combos) {
                numbers.add(combo.get(i).getNumber());
            }
            info.addFilter(dims.get(i), numbers.toArray(new String[0]));
        }
        Map<String, Object> data = OlapServiceHelper.queryData(info, modelNum);
        List<List<IDimMember>> result = new ArrayList<>(combos.size());
        for (List<IDimMember> combo : combos) {
            List<String> key = new ArrayList<>(combo.size());
            combo.forEach(m -> key.add(m.getNumber()));
            // A combination is kept when the result holds a non-null value under its member
            // numbers joined by "|" in floated-line order; for example, members A1 and C1 give the
            // key "A1|C1".
            if (data.get(String.join("|", key)) != null) {
                result.add(combo);
            }
        }
        return result;
    }

    private static void putMembers(Map<String, String> target, List<IDimension> dims) {
        for (IDimension d : dims) {
            // Dimensions without members add no filter.
            if (!d.getMembers().isEmpty()) {
                target.put(d.getNumber(), d.getMembers().get(0).getNumber());
            }
        }
    }

    /** 一行（列）带上组合的成员，浮动维度线上显示成员 */
    private void fillLine(Sheet sheet, PositionInfo ps, BasePointInfo bp, List<BasePointInnerLineInfo> floated,
            List<IDimMember> combo, int line, boolean col) {
        RangeModel area = new RangeModel(ps.getAreaRange());
        // The cross axis of the area: every column of the area for a row float, and every row for
        // a column float.
        int from = col ? area.getY_start() : area.getX_start();
        int to = col ? area.getY_end() : area.getX_end();
        RangeModel range = new RangeModel(bp.getDynaRange());
        int start = col ? range.getY_start() : range.getX_start();
        for (int i = from; i <= to; i++) {
            Cell cell = col ? sheet.getCell(i, line, false) : sheet.getCell(line, i, false);
            // Only existing data cells receive the combination's members, and empty positions are
            // not created.
            if (cell != null && cell.isMdDataDomain()) {
                combo.forEach(cell::addDim2UserObject);
            }
        }
        // The handle's pattern, when set, overrides the base point's pattern.
        PositionInfo.FloatMemDisplayPattern pattern = floatDisplayPattern != null ? floatDisplayPattern
                : bp.getFloatMemDisplayPattern(ps);
        for (int k = 0; k < floated.size(); k++) {
            BasePointInnerLineInfo l = floated.get(k);
            // Hidden lines, lines without an offset, and base points that do not show float
            // members get no text.
            if (l.getOffset() < 0 || l.isIshide() || !bp.getShowFloatMember(ps)) {
                continue;
            }
            Cell cell = col ? sheet.getCell(start + l.getOffset(), line, true) : sheet.getCell(line, start + l.getOffset(), true);
            // k indexes both floated and combo, which share the same order.
            cell.setValue(display(combo.get(k), pattern));
        }
    }

    private static String display(IDimMember m, PositionInfo.FloatMemDisplayPattern pattern) {
        // Null falls back to NAME, and NAMEANDNUMBER gives the number then the name, e.g. "1001
        // Cash".
        switch (pattern == null ? PositionInfo.FloatMemDisplayPattern.NAME : pattern) {
            case NUMBER:
                return m.getNumber();
            case NAMEANDNUMBER:
                return m.getNumber() + " " + m.getName();
            default:
                return m.getName();
        }
    }
}
