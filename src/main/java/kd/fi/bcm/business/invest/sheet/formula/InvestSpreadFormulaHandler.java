/*
 * Edits and evaluates the first sheet of an investment spreadsheet, taking the float direction,
 * model and period from the shared context. Adding a relation opens a row or column and copies
 * relation 1's formulas into the new slot. Writing a head stores member user objects and display
 * text in the head cells. Calculation visits each value cell through InvPaperSheetIteratorService,
 * turns the cell's outer v function into dimension filters and sums the FMONEY measure from an
 * OLAP query.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 底稿表格上的投资公式：新增投资关系的表头与浮动公式，以及值单元格上 v 公式的取数。
 * v("维度简码.成员编码", ...) 取多维数据的金额(FMONEY)合计：未给出的情景、财年、期间取上下文，组织取投资关系的被投资单位，
 * 过程取模板的过程。
 */
public class InvestSpreadFormulaHandler {

    /**
     * Measure queried for every v formula, and the key its values are read back from.
     */
    private static final String MEASURE = "FMONEY";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    private final InvestFormulaContext context;

    public InvestSpreadFormulaHandler(InvestFormulaContext context) {
        this.context = context;
    }

    private Sheet sheetOf(SpreadManager sm) {
        // Every method works on sheet index 0 only.
        return sm.getBook().getSheet(0);
    }

    /** 在表格末尾加一条投资关系（第 relationIndex 条），值单元格带上第一条投资关系的公式 */
    public void addEndRowOrCol(int relationIndex, int startRow, int startCol) {
        Sheet sheet = sheetOf(context.getSheet());
        if (context.isFlowRow()) {
            // Relation i sits at startRow + i (or startCol + i). Example: startCol 1 and
            // relationIndex 4 insert at column index 5.
            sheet.insertRow(startRow + relationIndex);
        } else {
            sheet.insertColumn(startCol + relationIndex);
        }
        copyTemplateFormula(sheet, relationIndex, startRow, startCol);
    }

    private void copyTemplateFormula(Sheet sheet, int relationIndex, int startRow, int startCol) {
        // Read the same way as in InvPaperSheetIteratorService, so both agree on where accounts
        // begin.
        int headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject(InvestConstant.DIM_SETTING_V2));
        // The scan runs to the sheet's maximum row or column count, not to getAccEnd.
        int end = context.isFlowRow() ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        for (int i = (context.isFlowRow() ? startCol : startRow) + headLength; i < end; i++) {
            // Relation 1, at offset 1, is the template for every other relation.
            Cell template = context.isFlowRow() ? sheet.getCell(startRow + 1, i, false) : sheet.getCell(i, startCol + 1, false);
            if (template == null || !template.hasFormula()) {
                continue;
            }
            Cell target = context.isFlowRow() ? sheet.getCell(startRow + relationIndex, i) : sheet.getCell(i, startCol + relationIndex);
            // Formulas already on the target are kept. Only empty cells receive the template's
            // formula string, which is set unchanged.
            if (!target.hasFormula()) {
                target.setFormula(template.getFormula());
            }
        }
    }

    /** 第 relationIndex 条投资关系的表头：所属组织、投资单位、被投资单位，及（2.0 版底稿的）股比类型 */
    public void updateInvestRelaHead(int startRow, int startCol, int relationIndex, InvLimSheetHeadInfo headInfo) {
        Sheet sheet = sheetOf(context.getSheet());
        int headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject(InvestConstant.DIM_SETTING_V2));
        // Head indexes: 0 is the organisation, 1 the shareholder, 2 the invested company.
        Cell orgCell = headCell(sheet, startRow, startCol, relationIndex, 0);
        setMember(orgCell, headInfo.getUnitOrg());
        setMember(headCell(sheet, startRow, startCol, relationIndex, 1), headInfo.getShareholder());
        setMember(headCell(sheet, startRow, startCol, relationIndex, 2), headInfo.getInvestedCompany());
        // Same fallback as the iterator: on older sheets the type goes onto the organisation cell.
        Cell rltCell = headLength > 3 ? headCell(sheet, startRow, startCol, relationIndex, 3) : orgCell;
        // The user object keys are the enum classes' simple names, "InvRelaTypeEnum" and
        // "CatalogEnum".
        rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        rltCell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), headInfo.getCategorized());
        // On an organisation cell, the number, name and value stay the organisation's; only the
        // two type keys are added.
        if (rltCell != orgCell) {
            rltCell.setUserObject(NUMBER, headInfo.getRelationType());
            rltCell.setUserObject(NAME, headInfo.getRelationTypeName());
            rltCell.setValue(headInfo.getRelationTypeName());
        }
    }

    private Cell headCell(Sheet sheet, int startRow, int startCol, int relationIndex, int index) {
        return context.isFlowRow() ? sheet.getCell(startRow + relationIndex, startCol + index) : sheet.getCell(startRow + index, startCol + relationIndex);
    }

    private static void setMember(Cell cell, Tuple<Long, String, String> member) {
        if (member == null) {
            // A null member leaves the cell as it was.
            return;
        }
        cell.setUserObject("id", member.p1);
        cell.setUserObject(NUMBER, member.p2);
        cell.setUserObject(NAME, member.p3);
        // Shows number and name joined by a space, for example "C01 Alpha".
        cell.setValue(member.p2 + " " + member.p3);
    }

    /** 行列删除后：各投资关系的值单元格没有公式的，补上第一条投资关系同一项目的公式 */
    public void floatSheetFormula(SpreadManager sm, Long orgId, String spreadType, int floatCount) {
        Sheet sheet = sheetOf(sm);
        boolean floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        // Side effect: copyTemplateFormula and later calls read this flag from the context.
        context.setFlowRow(floatRow);
        Object row = sheet.getUserObject(InvPaperSheetIteratorService.START_ROW);
        Object col = sheet.getUserObject(InvPaperSheetIteratorService.START_COL);
        // Without both start positions the sheet is left unchanged.
        if (row == null || col == null) {
            return;
        }
        // Starts at 2 because relation 1 is the template. Example: floatCount 3 fills relations 2
        // and 3.
        for (int i = 2; i <= floatCount; i++) {
            copyTemplateFormula(sheet, i, ((Number) row).intValue(), ((Number) col).intValue());
        }
    }

    /** 计算表格上值单元格的 v 公式；取不到数的记入取数日志并在单元格上标记 formula_fail */
    public void calculateSpreadManagerFormulas(long orgId, SpreadManager sm, InvFormulaParam param) {
        Sheet sheet = sheetOf(sm);
        String modelNumber = context.getModelNumber();
        Map<String, String> short2Dim = new HashMap<>(16);
        // Maps each of the model's dimension short numbers to its dimension number.
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model", "=", context.getModelId())})
                .forEach(d -> short2Dim.put(d.getString("shortnumber"), d.getString(NUMBER)));
        Map<String, String> fixed = new HashMap<>(8);
        // These values come first, so a v parameter for the same dimension later replaces them in
        // the cell's own filter map.
        fixed.put("Scenario", MemberReader.findScenaMemberById(modelNumber, context.getScenarioId()).getNumber());
        fixed.put("Year", MemberReader.findFyMemberById(modelNumber, context.getFyId()).getNumber());
        fixed.put("Period", MemberReader.findPeriodMemberById(modelNumber, context.getPeriodId()).getNumber());
        if (param.getProcessNumber() != null) {
            fixed.put("Process", param.getProcessNumber());
        }
        // Fallback entity for relations whose invested cell has no number.
        String orgNumber = MemberReader.findEntityMemberById(modelNumber, orgId).getNumber();
        OlapCommand command = new OlapCommand(modelNumber);
        // A stored "spreadtype" takes precedence; otherwise the direction comes from the context
        // flag.
        String spreadType = sheet.getUserObject("spreadtype") != null ? InvElimPaperGenerateService.getSpreadType(sheet, null)
                : context.isFlowRow() ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode() : InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode();
        InvPaperSheetIteratorService iterator = new InvPaperSheetIteratorService(sheet, spreadType);
        iterator.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            // Cells without a formula, or whose outer last function is not v (in any letter case),
            // keep their current value.
            if (!valueCell.hasFormula()) {
                return;
            }
            FunctionExpr f = ExcelFormulaPaserHelper.getOuterLastFunction(valueCell.getFormula());
            if (f == null || !"v".equalsIgnoreCase(f.getFuncionName())) {
                return;
            }
            // A fresh copy per cell, so one cell's parameters do not leak into the next.
            Map<String, String> filters = new HashMap<>(fixed);
            Object invested = investedCell.getUserObject(NUMBER);
            filters.put("Entity", invested == null ? orgNumber : String.valueOf(invested));
            String error = null;
            for (Object p : f.getParameters()) {
                // Quotes are stripped and the text is split at the first dot. For "E.C01", the
                // prefix "E" is looked up in short2Dim, a prefix with no mapping is used as the
                // dimension number itself, and "C01" is the member.
                String text = String.valueOf(p).replace("\"", "").trim();
                int dot = text.indexOf('.');
                String dim = dot < 0 ? null : short2Dim.getOrDefault(text.substring(0, dot), text.substring(0, dot));
                // A parameter with no dot, or with nothing after the dot, such as "E" or "E.", is
                // invalid.
                if (dim == null || dot == text.length() - 1) {
                    error = text;
                    // The first invalid parameter stops parsing. The cell is marked and logged
                    // with its position, formula and parameter, and no query runs for it.
                    break;
                }
                filters.put(dim, text.substring(dot + 1));
            }
            if (error != null) {
                valueCell.setUserObject("formula_fail", Boolean.TRUE);
                InvestFormulaLog.addDetailLogMsg(String.format(ResManager.loadKDString("单元格%1$s的公式%2$s参数“%3$s”无效。",
                        "InvestSpreadFormulaHandler_0", "fi-bcm-business"), ExcelUtils.xy2Pos(valueCell.getCol(), valueCell.getRow()),
                        valueCell.getFormula(), error));
                return;
            }
            SelectCommandInfo select = new SelectCommandInfo();
            select.addDims(filters.keySet().toArray(new String[0]));
            select.addMeasures(MEASURE);
            filters.forEach(select::addFilter);
            // One OLAP query runs per value cell.
            List<Map<String, Object>> rows = command.executeReader(select);
            // Sums every returned row through its text form and skips null measures; no rows gives
            // 0.
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> r : rows) {
                Object v = r.get(MEASURE);
                if (v != null) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
            }
            // A successful result removes a fail mark left by an earlier run.
            valueCell.getUserObject().remove("formula_fail");
            valueCell.setValue(sum);
            valueCell.setChangeVal(true);
        });
    }
}
