/*
 * Prepares the first sheet of a working-paper spread: page dimensions take the common members,
 * header cells are rewritten by display type, and data-area columns are cached for the form.
 * Callers load the common filter with initCommonFilterMap before initSMForWp, because that step
 * reads it. Display types set through the setters are kept and reused by dealDisplayType.
 * handleDebitCreditColum works on the data cells after values are fetched and flips the sign for
 * credit-direction accounts.
 */
package kd.fi.bcm.formplugin.workingpaper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 工作底稿查询：以组织、财年、期间等公共维度成员设好底稿表格的页面维度，取数后按科目余额方向处理借贷列
 */
public class WorkPaperQueryHelper {

    private final TemplateModel template;
    private SpreadManager sm;
    /** 打开底稿的界面插件，后台导出时为 null */
    private final Object plugin;
    /** 组织成员与行列维度成员的显示方式，未设时为 null（不改表头） */
    private DimensionMemberDisplayTypeEnum orgDisplayType;
    private DimensionMemberDisplayTypeEnum rowColDisplayType;
    /** 维度编码 -> (成员编码, 成员 id) */
    private final Map<String, Pair<String, Long>> commonFilter = new HashMap<>(16);
    /** 底稿表格结构的改动（插入的行、列等），没有改动时为空 */
    private final Map<String, Object> spreadJsonChange = new HashMap<>(4);

    /**
     * @param plugin    打开底稿的界面插件（后台导出时为 null）
     * @param spreadKey 表格控件标识
     */
    public WorkPaperQueryHelper(Object plugin, String spreadKey, TemplateModel template, SpreadManager sm) {
        this.template = template;
        this.sm = sm;
        this.plugin = plugin;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public void setOrgDisplayType(DimensionMemberDisplayTypeEnum orgDisplayType) {
        this.orgDisplayType = orgDisplayType;
    }

    public void setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum rowColDisplayType) {
        this.rowColDisplayType = rowColDisplayType;
    }

    /**
     * 按显示方式改写表头单元格：isOrg 时只改组织维度的单元格，否则改行列维度的单元格（组织维度仍按组织的显示方式）；
     * invoker 不为 null 时同时发给前端
     */
    public void dealDisplayType(DimensionMemberDisplayTypeEnum displayType, boolean isOrg, SpreadEasyInvoker invoker) {
        // The chosen type is kept so that later header rewrites and initSMForWp reuse it.
        if (isOrg) {
            orgDisplayType = displayType;
        } else {
            rowColDisplayType = displayType;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        // The row header is handled first, then the column header; each header lists its
        // dimensions by position.
        for (boolean isRow : new boolean[]{true, false}) {
            Header header = sheet.getHeader(isRow);
            List<String> dimNums = header.getDimNums();
            header.iteratorObjects(0, header.size() - 1, head -> {
                for (int i = 0; i < dimNums.size(); i++) {
                    boolean orgDim = PresetConstant.ENTITY_DIM.equals(dimNums.get(i));
                    DimensionMemberDisplayTypeEnum type = orgDim ? orgDisplayType : rowColDisplayType;
                    // A dimension with no display type keeps its text, and in org mode only Entity
                    // cells change.
                    if (type == null || isOrg && !orgDim) {
                        continue;
                    }
                    String text = head.getShowValue(type, dimNums.get(i), false, true);
                    // A row header puts dimension i in column i of the head's row; a column header
                    // puts it in row i of the head's column.
                    int row = isRow ? head.getIndex() : i;
                    int col = isRow ? i : head.getIndex();
                    Cell cell = sheet.getCell(row, col, true);
                    cell.setValue(text);
                    cell.setChangeVal(false);
                    if (invoker != null) {
                        invoker.updataValue(row, col, text);
                    }
                }
            });
        }
    }

    public void initCommonFilterMap(Map<String, Pair<String, Long>> filter) {
        // The previous filter is replaced, not merged.
        commonFilter.clear();
        commonFilter.putAll(filter);
    }

    /** 页面维度中有公共维度时，换成公共维度的成员 */
    public void initSMForWp() {
        for (IDimension dim : sm.getFilter().getPageDomain().getDimensions()) {
            // Page dimensions that are absent from the common filter keep their members.
            Pair<String, Long> member = commonFilter.get(dim.getNumber());
            if (member != null) {
                dim.getMembers().clear();
                IDNumberTreeNode node = MemberReader.findMemberByNumber(
                        MemberReader.findModelNumberById(template.getModelId()), dim.getNumber(), member.p1);
                // The display name falls back to the member number when the model has no such
                // member.
                DimMember m = new DimMember(node == null || node == IDNumberTreeNode.NotFoundTreeNode ? member.p1 : node.getName(),
                        member.p1, null, dim);
                // A missing id is stored as 0.
                m.setId(member.p2 == null ? 0L : member.p2);
                dim.addMember(m);
            }
        }
        // Passing false redraws both groups: Entity cells use orgDisplayType and the others use
        // rowColDisplayType.
        if (rowColDisplayType != null || orgDisplayType != null) {
            dealDisplayType(rowColDisplayType, false, null);
        }
        cacheColumns();
    }

    /**
     * 底稿数据区域（模板第一个区域）各列：列号、列上维度成员编码、列上是否有公式，记在界面的页面缓存中（按选中的页签）
     */
    private void cacheColumns() {
        // Only a form plugin has a page cache, and a template with no area has no data columns, so
        // nothing is cached in either case.
        if (!(plugin instanceof AbstractFormPlugin) || template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        IPageCache pageCache = ((AbstractFormPlugin) plugin).getPageCache();
        RangeModel area = new RangeModel(template.getAreaRangeEntries().get(0).getAreaRange());
        Sheet sheet = sm.getBook().getSheet(0);
        Header colHeader = sheet.getColHeader();
        List<Column> columns = new ArrayList<>(16);
        for (int c = area.getX_start(); c <= area.getX_end(); c++) {
            HeadObject head = colHeader.get(c, false);
            StringBuilder number = new StringBuilder();
            if (head != null) {
                // Each member's number is followed by '|', so members A and B give "A|B|"; a
                // column with no header object gets "".
                head.getAllMemberMap().values().forEach(m -> number.append(m.getOrDefault("number", "")).append('|'));
            }
            boolean formula = false;
            // The scan stops at the first formula cell in the column's rows of the area.
            for (int r = area.getY_start(); r <= area.getY_end() && !formula; r++) {
                formula = sheet.getCell(r, c).hasFormula();
            }
            columns.add(new Column(c, number.toString(), formula));
        }
        // The key is the selected tab key joined to "column_list" with '_', so each tab keeps its
        // own list.
        pageCache.put(String.join("_", pageCache.get("tabkey_selected"), "column_list"), SerializationUtils.serializeToBase64(columns));
    }

    public SpreadManager getSm() {
        return sm;
    }

    public Map<String, Object> getSpreadJsonChange() {
        return spreadJsonChange;
    }

    /** 贷方科目（贷加借减）的数值取反，使借贷两列都按余额方向显示正数 */
    public void handleDebitCreditColum() {
        String modelNum = MemberReader.findModelNumberById(template.getModelId());
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // Only numeric cells of the multidimensional data area are touched.
            if (!cell.isMdDataDomain() || !(cell.getValue() instanceof BigDecimal)) {
                return;
            }
            for (IDimMember m : cell.getNotNullMemberUserObject()) {
                // The Account member decides the sign; for example, a credit-direction account
                // shown as -500 becomes 500.
                if (m.getDimension() != null && "Account".equals(m.getDimension().getNumber())) {
                    IDNumberTreeNode acct = MemberReader.findMemberByNumber(modelNum, "Account", m.getNumber());
                    // Accounts missing from the member tree keep their value.
                    if (acct != null && acct != IDNumberTreeNode.NotFoundTreeNode
                            && DrCRDirectEnum.LOAN_PLUS_BORROW_MINUS.index.equals(acct.getProperty("drcrdirect"))) {
                        cell.setValue(((BigDecimal) cell.getValue()).negate());
                    }
                }
            }
        });
    }
}
