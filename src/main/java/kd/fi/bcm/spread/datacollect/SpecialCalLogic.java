/*
 * Applies an organisation's own formulas and locks to the first sheet of a report. It reads one
 * bcm_orgtemplate row by model, template and organisation, and parses its data as JSON keyed by
 * cell address. Each entry may set the cell's formula and, when requested, its lock flag. The
 * method then scans the whole sheet and returns every cell with a formula, or with a lock when
 * locks are requested. That result includes formulas already on the template.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 我的模板取数公式：组织在模板上自己维护的公式与锁定（bcm_orgtemplate.data：单元格地址 -> {formula, lock}）
 * 加到表格模型的第一个表页上
 */
public class SpecialCalLogic {

    private SpecialCalLogic() {
    }

    /**
     * 组织 orgId 的我的模板公式（withLock 为 true 时连同锁定）写到表格模型的单元格上，返回带公式或锁定的单元格
     * （没有我的模板时为模板自身带公式的单元格）
     */
    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager sm, long modelId, long templateId, long orgId, boolean withLock) {
        Sheet sheet = sm.getBook().getSheet(0);
        // queryOne yields a single row or null, so only one own-template record per model,
        // template and organisation is read.
        DynamicObject own = QueryServiceHelper.queryOne("bcm_orgtemplate", "data", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("template", "=", templateId), new QFilter("entity", "=", orgId)});
        // A missing row or empty data skips straight to the scan, so the result is just the
        // template's own formula cells.
        if (own != null && own.getString("data") != null && !own.getString("data").isEmpty()) {
            JSONObject data = JSONObject.parseObject(own.getString("data"));
            for (String pos : data.keySet()) {
                JSONObject setting = data.getJSONObject(pos);
                // The address is split into a row by pos2Y and a column by pos2X, and the cell is
                // looked up with the extra true argument.
                Cell cell = sheet.getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos), true);
                // Entries without a formula leave any template formula in place.
                if (setting.getString("formula") != null) {
                    cell.setFormula(setting.getString("formula"));
                }
                // Locks are written only when asked for and present; getBooleanValue turns the
                // stored value into a boolean.
                if (withLock && setting.get("lock") != null) {
                    cell.setUserObject("lock", setting.getBooleanValue("lock"));
                }
            }
        }
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(c -> {
            // Reads as hasFormula OR (withLock AND lock set), because && binds tighter than ||.
            if (c.hasFormula() || withLock && c.getUserObject("lock") != null) {
                cells.add(c);
            }
        });
        return cells;
    }
}
