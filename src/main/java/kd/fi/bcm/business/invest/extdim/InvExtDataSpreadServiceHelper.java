/*
 * Links the paper sheet in a SpreadManager to extension data rows. clearSpreadJsonFontFormula
 * strips formulas from front-end spread json and keeps its packed or plain form.
 * updateSheetExtMember refreshes the number and name on project cells from extension fields.
 * saveSpreadManagerExtData reads the current rows through InvExtDataServiceHelper.getCalValueTable
 * and diffs every value cell against them by ExtendExtUniqueKey. It then writes inserts, updates
 * and deletes to the table with SQL, records changes through the log server, and saves the log at
 * the end.
 */
package kd.fi.bcm.business.invest.extdim;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.bos.id.ID;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * 底稿表格与拓展数据之间：前端表格 json 的处理、表格上项目的刷新、表格值存为拓展数据
 */
public class InvExtDataSpreadServiceHelper {

    private static final String BASE64 = "base64";
    private static final String TABLE = "t_bcm_extenddata";

    private InvExtDataSpreadServiceHelper() {
    }

    /** 前端表格 json（可为 "base64" 前缀的 gzip 串）中各单元格的公式去掉，按原格式返回 */
    public static String clearSpreadJsonFontFormula(String spreadStr) {
        if (spreadStr == null) {
            return null;
        }
        // A string that starts with "base64" is read as that prefix followed by base64 of gzip
        // data; anything else is plain json.
        boolean packed = spreadStr.startsWith(BASE64);
        String json = packed ? new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadStr.substring(BASE64.length()))),
                StandardCharsets.UTF_8) : spreadStr;
        JSONObject spread;
        try {
            // OrderedField keeps key order, so sheets, rows and cells keep their original order in
            // the output. Json that fails to parse, or that has no sheets, is returned unchanged.
            spread = JSON.parseObject(json, Feature.OrderedField);
        } catch (RuntimeException e) {
            return spreadStr;
        }
        JSONObject sheets = spread == null ? null : spread.getJSONObject("sheets");
        if (sheets == null) {
            return spreadStr;
        }
        sheets.values().forEach(sheet -> {
            JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            JSONObject table = data == null ? null : data.getJSONObject("dataTable");
            if (table != null) {
                // Every row and cell under dataTable is cast to JSONObject. Only the formula key
                // is removed; values stay.
                table.values().forEach(row -> ((JSONObject) row).values().forEach(cell -> ((JSONObject) cell).remove("formula")));
            }
        });
        String result = JSON.toJSONString(spread);
        // The result is re-encoded in the same form the input arrived in.
        return packed ? BASE64 + Base64.getEncoder().encodeToString(GZIPUtils.compress(result)) : result;
    }

    /** 表格上各项目格的名称、编码按拓展维字段(id)的现状刷新；已删除的字段不变 */
    public static void updateSheetExtMember(SpreadManager sm, long modelId, Long templateId) {
        // Only the first sheet of the book is processed, here and when saving.
        Sheet sheet = sm.getBook().getSheet(0);
        InvPaperSheetIteratorService iterator = new InvPaperSheetIteratorService(sheet, InvElimPaperGenerateService.getSpreadType(sheet, templateId));
        List<Long> ids = new ArrayList<>(16);
        // The first pass collects ids of project cells. Only Long user objects count.
        iterator.iterationAccCell(cell -> {
            Object id = cell.getUserObject("id");
            if (id instanceof Long) {
                ids.add((Long) id);
            }
        });
        if (ids.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> fields = new HashMap<>(ids.size());
        // The model restriction means fields of another model are not found. Like deleted fields,
        // their cells keep the old number and name.
        QueryServiceHelper.query("bcm_structofextend", "id,number,name", new QFilter[]{new QFilter("id", "in", ids),
                new QFilter("model", "=", modelId)}).forEach(f -> fields.put(f.getLong("id"), f));
        // The second pass updates only cells whose id matched a loaded field.
        iterator.iterationAccCell(cell -> {
            DynamicObject field = fields.get(cell.getUserObject("id"));
            if (field != null) {
                cell.setUserObject("number", field.getString("number"));
                cell.setUserObject("name", field.getString("name"));
            }
        });
    }

    /**
     * 表格上各投资关系的值存为组织当期的拓展数据：有值的按唯一键新增或更新，清空的删除；再按删除信息清除删掉的单元格、
     * 投资关系与项目的数据（清除拓展数据时）。每个变动记入日志。
     */
    public static void saveSpreadManagerExtData(long modelId, String scenario, String year, String period, String org,
            DynamicObject template, SpreadManager sm, InvSheetDeleteInfo deleteInfo, IInvLimSheetLogServer logServer) {
        // Without a matching extension model record, nothing is saved and no log is written.
        Long extModelId = template.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.number",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        if (extModel == null) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String extModelNumber = extModel.getString("number");
        String templateNumber = template.getString("number");
        EdQueryComInfo query = new EdQueryComInfo(modelNumber, extModel.getString("extendsgroup.number"), extModelNumber);
        query.addDimFilter("Scenario", new String[]{scenario});
        query.addDimFilter("Year", new String[]{year});
        query.addDimFilter("Period", new String[]{period});
        // The read is limited to this scenario, year, period and belonging organization, the scope
        // the diff below is matched against.
        query.addFilter("org", new Object[]{org});
        InvEDResultCellTable saved = InvExtDataServiceHelper.getCalValueTable(query);

        Sheet sheet = sm.getBook().getSheet(0);
        String defaultRelationType = kd.fi.bcm.business.papertemplate.PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id"));
        InvPaperSheetIteratorService iterator = new InvPaperSheetIteratorService(sheet, InvElimPaperGenerateService.getSpreadType(sheet, template.getLong("id")));
        iterator.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            Object shareholder = shareholderCell.getUserObject("number");
            Object investOrg = investedCell.getUserObject("number");
            Object account = accCell.getUserObject("number");
            // Rows missing a shareholder, investee or project number are skipped entirely: nothing
            // is inserted, updated or deleted for them.
            if (shareholder == null || investOrg == null || account == null) {
                return;
            }
            String relationType = InvElimPaperGenerateService.getRelationType(defaultRelationType, rltCell, shareholder, investOrg);
            Object merge = orgCell.getUserObject("number");
            // The key combines the org argument as belonging organization with numbers read from
            // the cells. An empty merge cell gives a null merge part, which matches only rows
            // stored with a null merge.
            ExtendExtUniqueKey key = new ExtendExtUniqueKey(String.valueOf(account), org, merge == null ? null : String.valueOf(merge),
                    String.valueOf(shareholder), String.valueOf(investOrg), relationType, InvElimSpreadGenerateService.getCategorized(rltCell));
            Pair<Long, Object> old = saved.getValuePair(key);
            Object value = valueCell.getValue();
            // Null or an empty string counts as cleared. An existing row is deleted and logged;
            // with no row, nothing happens. For example, stored 100 with a blank cell leads to a
            // delete.
            if (value == null || "".equals(value)) {
                if (old != null) {
                    delete(old.p1);
                    logServer.addChange(key, templateNumber, extModelNumber, "delete", null);
                }
                return;
            }
            if (old == null) {
                insert(modelId, modelNumber, extModelId, extModelNumber, scenario, year, period, key, value);
                logServer.addChange(key, templateNumber, extModelNumber, "add", value);
            } else if (!sameValue(old.p2, value)) {
                update(old.p1, value);
                logServer.addChange(key, templateNumber, extModelNumber, "update", value);
            }
        });
        // Cells removed from the sheet are deleted by key. Each is logged only when the delete
        // call returns true.
        deleteInfo.getDeleteCells().forEach(key -> {
            Pair<Long, Object> old = saved.getValuePair(key);
            if (old != null && delete(old.p1)) {
                logServer.addChange(key, templateNumber, extModelNumber, "delete", null);
            }
        });
        if (deleteInfo.isClearExtData()) {
            // Each removed relation deletes the rows for that belonging organization, merge,
            // shareholder, investee and relation type across all projects. The log entry carries a
            // null project.
            for (InvEDSaveComInfo rela : deleteInfo.getDeleteRelas()) {
                deleteWhere(modelId, extModelId, scenario, year, period, "fentity = ? and fparentorg = ? and fmycompany = ? and finternalcompany = ? and fchangetype = ?",
                        rela.getBelongOrg(), rela.getMerge(), rela.getSharehold(), rela.getInvestOrg(), rela.getRelationType());
                logServer.addChange(new ExtendExtUniqueKey(null, rela.getBelongOrg(), rela.getMerge(), rela.getSharehold(), rela.getInvestOrg(),
                        rela.getRelationType(), rela.getCategorized()), templateNumber, extModelNumber, "delete", null);
            }
            if (!deleteInfo.getDeleteExts().isEmpty()) {
                // Removed projects are resolved from ids to numbers, and every row of each such
                // project for this organization and period is deleted. These deletions write no
                // log entry.
                QueryServiceHelper.query("bcm_structofextend", "number", new QFilter[]{new QFilter("id", "in", deleteInfo.getDeleteExts())})
                        .forEach(f -> deleteWhere(modelId, extModelId, scenario, year, period, "fentity = ? and faccount = ?", org, f.getString("number")));
            }
        }
        // The log is saved once, after all changes.
        logServer.save();
    }

    /**
     * A BigDecimal old value is compared numerically with any Number. Otherwise the string forms
     * are compared, so stored text "5" equals a cell value of 5. The callers here never pass a
     * null value.
     */
    private static boolean sameValue(Object old, Object value) {
        if (old instanceof BigDecimal && value instanceof Number) {
            return ((BigDecimal) old).compareTo(new BigDecimal(value.toString())) == 0;
        }
        return Objects.equals(old == null ? null : old.toString(), value.toString());
    }

    /**
     * Numbers go to the numeric column and everything else to the text column, with the other set
     * to null. An update therefore also clears the column the value no longer uses. For example,
     * 12.5 gives {12.5, null} and "abc" gives {null, "abc"}.
     */
    private static Object[] valueColumns(Object value) {
        if (value instanceof Number) {
            return new Object[]{new BigDecimal(value.toString()), null};
        }
        return new Object[]{null, String.valueOf(value)};
    }

    private static void insert(long modelId, String modelNumber, Long extModelId, String extModelNumber, String scenario, String year,
            String period, ExtendExtUniqueKey key, Object value) {
        Object[] values = valueColumns(value);
        // Eight fixed columns plus the 17 placeholders mean getSelectField must list nine columns.
        // The parameters from belonging organization through the text value must follow that
        // list's order.
        DB.execute(BCMConstant.DBROUTE, "insert into " + TABLE + " (fid, fmodelid, fmodelnumber, fextmodelid, fdatamodel, fscenario, fyear, fperiod, "
                        + String.join(", ", InvExtDataConstant.getSelectField()) + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{ID.genLongId(), modelId, modelNumber, extModelId, extModelNumber, scenario, year, period, key.getBelongOrg(),
                        key.getMerge(), key.getSharehold(), key.getInvestOrg(), key.getRelationType(), key.getCategorized(), key.getAccount(),
                        values[0], values[1]});
    }

    private static void update(Long id, Object value) {
        Object[] values = valueColumns(value);
        DB.execute(BCMConstant.DBROUTE, "update " + TABLE + " set " + InvExtDataConstant.NUM_VALUE + " = ?, " + InvExtDataConstant.TEXT_VALUE
                + " = ? where fid = ?", new Object[]{values[0], values[1], id});
    }

    private static boolean delete(Long id) {
        return DB.execute(BCMConstant.DBROUTE, "delete from " + TABLE + " where fid = ?", new Object[]{id});
    }

    /**
     * The five fixed scope parameters are added first, matching the placeholders ahead of the
     * caller's where clause. The where clause's placeholders then take the extra params in order.
     */
    private static void deleteWhere(long modelId, Long extModelId, String scenario, String year, String period, String where, Object... params) {
        List<Object> all = new ArrayList<>();
        all.add(modelId);
        all.add(extModelId);
        all.add(scenario);
        all.add(year);
        all.add(period);
        java.util.Collections.addAll(all, params);
        DB.execute(BCMConstant.DBROUTE, "delete from " + TABLE + " where fmodelid = ? and fextmodelid = ? and fscenario = ? and fyear = ? and fperiod = ? and "
                + where, all.toArray());
    }
}
